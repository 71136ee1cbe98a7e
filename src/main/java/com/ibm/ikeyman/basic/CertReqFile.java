package com.ibm.ikeyman.basic;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

/**
 * The pending certificate requests of one key database, kept in files beside
 * it until the signed certificate is received.
 * 
 * <P>
 * For a key database <b>key.jks</b> the label file <b>key.jks.REQ.label</b>
 * holds one line for each pending request: the base name of its pair of
 * files, a tab and its label. The pair is the PKCS#10 request in base64
 * (<b>key.jks.REQ1.arm</b>) and the encrypted private key
 * (<b>key.jks.REQ1.key</b>).
 */
class CertReqFile {

  /** Extensions of the request file and of the private key file of a pair. */
  private static final String PKCS10_EXT = ".arm";
  private static final String PRIVATE_KEY_EXT = ".key";

  private final File dir;
  private final String dbFileName;

  /** Pending labels and the base names of their pairs, in the order of the label file. */
  private final Vector labels = new Vector();
  private final Vector pairNames = new Vector();

  /** The pair named by the last generatePairFileNames call. */
  private String newPairName = null;

  CertReqFile(String dbDirName, String dbFileName) {
    this.dir = (dbDirName == null) ? null : new File(dbDirName);
    this.dbFileName = dbFileName;
    try {
      File labelFile = getLabelFile();
      if (labelFile.exists()) {
        List lines = Files.readAllLines(labelFile.toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
          String line = (String) lines.get(i);
          int tab = line.indexOf('\t');
          if (tab > 0) {
            pairNames.addElement(line.substring(0, tab));
            labels.addElement(line.substring(tab + 1));
          }
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private File getLabelFile() {
    return new File(dir, dbFileName + ".REQ.label");
  }

  private String getPairFileName(String pairName, String ext) {
    return new File(dir, pairName + ext).getPath();
  }

  /** @return the files with ext of every pending request, or null when nothing is pending. */
  private String[] getPairFileNames(String ext) {
    if (pairNames.isEmpty()) {
      return null;
    }
    String[] names = new String[pairNames.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = getPairFileName((String) pairNames.elementAt(i), ext);
    }
    return names;
  }

  /** Names a new pair of files, unused by any pending request, for the request of label. */
  void generatePairFileNames(String label) {
    for (int n = 1; ; n++) {
      newPairName = dbFileName + ".REQ" + n;
      if (!pairNames.contains(newPairName) && !new File(getTempPKCS10FileName()).exists()
          && !new File(getTempPrivateKeyFileName()).exists()) {
        return;
      }
    }
  }

  String getTempPKCS10FileName() {
    return getPairFileName(newPairName, PKCS10_EXT);
  }

  String getTempPrivateKeyFileName() {
    return getPairFileName(newPairName, PRIVATE_KEY_EXT);
  }

  /** Records label as pending, with the pair named by generatePairFileNames. */
  void addLabel(String label) throws IOException {
    pairNames.addElement(newPairName);
    labels.addElement(label);
    save();
  }

  /** @return the pending labels, or null when nothing is pending. */
  String[] getReqKeyLabels() {
    return labels.isEmpty() ? null : (String[]) labels.toArray(new String[0]);
  }

  /** @return the request files, parallel to getReqKeyLabels, or null. */
  String[] getTempPKCS10FileNames() {
    return getPairFileNames(PKCS10_EXT);
  }

  /** @return the private key files, parallel to getReqKeyLabels, or null. */
  String[] getTempPrivateKeyFileNames() {
    return getPairFileNames(PRIVATE_KEY_EXT);
  }

  /** @return the request file of label, or null when label is not pending. */
  String getTempPKCS10FileName(String label) {
    int i = labels.indexOf(label);
    return (i < 0) ? null : getPairFileName((String) pairNames.elementAt(i), PKCS10_EXT);
  }

  /** Ends the pending request of label and deletes its pair. */
  void removeLabel(String label) {
    int i = labels.indexOf(label);
    if (i >= 0) {
      try {
        removeLabelAt(i);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  /** Ends the i-th pending request and deletes its pair. */
  void removeLabelAt(int i) throws IOException {
    deletePair((String) pairNames.elementAt(i));
    pairNames.removeElementAt(i);
    labels.removeElementAt(i);
    save();
  }

  /** Deletes the label file and every pair. */
  void removeReqFile() {
    for (int i = 0; i < pairNames.size(); i++) {
      deletePair((String) pairNames.elementAt(i));
    }
    pairNames.removeAllElements();
    labels.removeAllElements();
    getLabelFile().delete();
  }

  private void deletePair(String pairName) {
    new File(getPairFileName(pairName, PKCS10_EXT)).delete();
    new File(getPairFileName(pairName, PRIVATE_KEY_EXT)).delete();
  }

  private void save() throws IOException {
    Vector lines = new Vector();
    for (int i = 0; i < labels.size(); i++) {
      lines.addElement(pairNames.elementAt(i) + "\t" + labels.elementAt(i));
    }
    Files.write(getLabelFile().toPath(), lines, StandardCharsets.UTF_8);
  }
}
