/*
 * Drives KeyDatabase through each job the way a caller would, on real files in a temporary folder,
 * and checks the results with the standard KeyStore API, Bouncy Castle parsers and a second
 * KeyDatabase object. Most tests create a database, change it, then close or save it and reopen
 * it, so each check covers what reached disk and not only what sits in memory. The numbers 7, 8
 * and 9 are the supported types: the tests show that 7 starts with no signer certificates and
 * gives a .p12 name, 8 gives .jks and starts with ten signers, and 9 gives a .jck default name.
 */
package com.ibm.ikeyman.basic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** One test for each job of the library, as a caller runs it. */
class KeyDatabaseJobsTest extends KeyDatabaseTestSupport {

  /**
   * Runs once for each supported type, and each run gets a fresh temporary folder.
   */
  @ParameterizedTest
  @ValueSource(ints = {7, 8, 9})
  void createKeyDatabase(int type) throws Exception {
    KeyDatabase db = create(type, "key");
    db.closeKeyStore();

    // Loads the file with the standard KeyStore API rather than KeyDatabase, so the check covers
    // both the on-disk format named by getKeyStoreTypeFromDb and the password.
    KeyStore ks = KeyStore.getInstance(KeyDatabase.getKeyStoreTypeFromDb(type));
    try (FileInputStream in = new FileInputStream(db.getKeyDbFileName())) {
      ks.load(in, PWD.toCharArray());
    }
    // A PKCS12 database is expected to start with no signer certificates and the other types with
    // ten, one of them labelled "Thawte Personal Premium CA".
    int roots = (type == KeyDatabase.KEY_STORAGE_TYPE_PKCS12) ? 0 : 10;
    assertEquals(roots, db.getCaCertCount());
    assertEquals(roots, ks.size());
    assertEquals(roots > 0, ks.isCertificateEntry("Thawte Personal Premium CA"));
  }

  @Test
  void openAndListKeyDatabase() throws Exception {
    KeyDatabase db = create(7, "key");
    // The certificate goes to me.der in binary form (last flag false) and is then added back as a
    // signer, so one key pair shows up in both label lists.
    db.createSelfSignedCertInKeyStore(0, "me", false, 512, DN, 30, file("me.der"), false);
    db.addCACertificateInKeyStore("signer", file("me.der"), false);
    // The pending request lives in files beside the database and not in the key store, so
    // getKeyCount below counts only "me" and "signer" on a type that starts with no signers.
    db.createCertificateRequest("req", 512, DN, file("req.arm"), true);
    db.closeKeyStore();

    KeyDatabase opened = reopen(db, PWD);
    assertEquals(2, opened.getKeyCount());
    assertEquals(Arrays.asList("me"), opened.getMyCertLabelList());
    assertEquals(Arrays.asList("signer"), opened.getCaCertLabelList());
    assertEquals(Arrays.asList("req"), opened.getReqKeyLabelList());
    assertEquals(readCert(file("me.der")), opened.getKeyStoreItemByLabel("me"));
  }

  @Test
  void tellFileType() throws Exception {
    // Each database is saved first because the probe opens the file with the password.
    for (int type = 7; type <= 9; type++) {
      KeyDatabase db = create(type, "key");
      db.saveKeyStore();
      assertEquals(type, DbKeyStore.getKeyDatabaseTypeByName(db.getKeyDbFileName(), PWD));
      // A type number and its key store type name convert back and forth without loss.
      assertEquals(type, KeyDatabase.getDbTypeFromKeyStore(KeyDatabase.getKeyStoreTypeFromDb(type)));
    }
    assertArrayEquals(new int[] {7, 8, 9}, KeyDatabase.getSupportedDatabaseTypes());
    assertTrue(KeyDatabase.isKeyStoreTypeSupported("PKCS12KS"));
    // The one-argument overload judges by file name only: a .kdb name gives the CMS type, while a
    // .jks name gives unknown, as the rules tests check.
    assertEquals(KeyDatabase.KEY_DATABASE_TYPE_CMS, KeyDatabase.getKeyDatabaseTypeByName("key.kdb"));
  }

  @Test
  void addSignerCertificate() throws Exception {
    KeyDatabase db = create(8, "key");
    db.createSelfSignedCertInKeyStore(0, "me", false, 512, DN, 30, file("me.arm"), true);
    // The same certificate, in base64 this time, becomes a trusted signer entry.
    db.addCACertificateInKeyStore("signer", file("me.arm"), true);

    assertTrue(db.getKeyStoreInstance().isCertificateEntry("signer"));
    assertEquals(readCert(file("me.arm")), db.getKeyStoreInstance().getCertificate("signer"));
    // The ten starting signer certificates plus the new one.
    assertEquals(11, db.getCaCertCount());
  }

  @Test
  void createSelfSignedCertificate() throws Exception {
    KeyDatabase db = create(9, "key");
    // A 1024-bit key valid for 30 days, its certificate written in base64 to me.arm.
    db.createSelfSignedCertInKeyStore(0, "me", false, 1024, DN, 30, file("me.arm"), true);

    X509Certificate cert = db.getKeyStoreItemByLabel("me");
    assertTrue(db.getKeyStoreInstance().isKeyEntry("me"));
    assertEquals("MD5withRSA", cert.getSigAlgName());
    // The common name "Doe, John" holds a comma, so DNItem quotes it, giving the DN_STRING form;
    // X500Principal compares parsed names, not text.
    assertEquals(new javax.security.auth.x500.X500Principal(DN_STRING), cert.getSubjectX500Principal());
    // Subject equal to issuer is what makes the certificate self-signed.
    assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
    // 86400000 ms is one day, so a 30-day validity divides to exactly 30.
    long days = (cert.getNotAfter().getTime() - cert.getNotBefore().getTime()) / 86400000L;
    assertEquals(30, days);
    assertEquals(cert, readCert(file("me.arm")));
    assertTrue(Files.readString(dir.resolve("me.arm")).startsWith("-----BEGIN CERTIFICATE-----"));
    assertEquals(Arrays.asList("me"), db.getMyCertLabelList());
  }

  @Test
  void createExtractAndDeleteCertificateRequest() throws Exception {
    KeyDatabase db = create(8, "key");
    db.createCertificateRequest("req", 1024, DN, file("req.arm"), true);
    // The request file is PEM, so Bouncy Castle parses it, and its subject must be the DN that was
    // passed in.
    assertEquals(new X500Name(DN_STRING), readRequest(file("req.arm")).getSubject());
    db.closeKeyStore();

    KeyDatabase opened = reopen(db, PWD);
    assertEquals(Arrays.asList("req"), opened.getReqKeyLabelList());
    String pending = opened.getCertReqByLabel("req");
    assertTrue(new File(pending).exists());
    // A type 8 database here is key.jks, so CertReqFile reads key.jks.REQ.label from the same
    // folder; index 0 is the only pending request.
    String pendingKey = new CertReqFile(dir.toString(), "key.jks").getTempPrivateKeyFileNames()[0];
    // The pending private key file is a DER EncryptedPrivateKeyInfo, and the test pins its
    // password-based algorithm parameters.
    assertEquals("PBEWithHmacSHA256AndAES_256", new javax.crypto.EncryptedPrivateKeyInfo(
        Files.readAllBytes(Path.of(pendingKey))).getAlgParameters().toString());
    // Extraction writes the stored request again, and both files must parse to equal requests.
    opened.extractCertificateRequest("req", file("again.arm"));
    assertEquals(readRequest(file("req.arm")), readRequest(file("again.arm")));

    // Deleting ends the request and removes its pair of files; reopening from disk below shows
    // that the label file was rewritten as well.
    opened.deleteCertRequest("req");
    assertEquals(0, opened.getReqKeyCount());
    assertNull(opened.getCertReqByLabel("req"));
    assertFalse(new File(pending).exists());
    assertEquals(0, reopen(db, PWD).getReqKeyCount());
  }

  @ParameterizedTest
  @ValueSource(ints = {7, 8, 9})
  void receiveSignedCertificate(int type) throws Exception {
    KeyDatabase db = create(type, "key");
    db.createCertificateRequest("req", 512, DN, file("req.arm"), true);
    // signRequest acts as a CA outside the library that keeps the subject and public key of the
    // request.
    String signed = signRequest(file("req.arm"), file("signed.arm"));

    // The database is expected to find the pending request whose key matches the certificate,
    // store key and certificate under that request's label and end the request.
    db.receiveCertificateChain(signed, false, true);
    assertTrue(db.getKeyStoreInstance().isKeyEntry("req"));
    assertEquals(readCert(signed), db.getKeyStoreItemByLabel("req"));
    assertEquals(0, db.getReqKeyCount());
    assertTrue(db.getMyCertLabelList().contains("req"));
    db.closeKeyStore();

    KeyDatabase opened = reopen(db, PWD);
    assertEquals(0, opened.getReqKeyCount());
    assertNull(opened.getCertReqByLabel("req"));
    // The private key under "req" opens with the database password and has the algorithm of the
    // certificate's public key.
    assertEquals(readCert(signed).getPublicKey().getAlgorithm(),
        opened.getKeyStoreInstance().getKey("req", PWD.toCharArray()).getAlgorithm());
  }

  @Test
  void extractCertificate() throws Exception {
    KeyDatabase db = create(7, "key");
    db.createSelfSignedCertInKeyStore(0, "me", false, 512, DN, 30, null, false);
    // Flag true writes base64 (PEM); flag false writes raw DER, which must equal getEncoded byte
    // for byte.
    db.extractCertFromKeyStore("me", file("me.arm"), true);
    db.extractCertFromKeyStore("me", file("me.der"), false);

    assertEquals(db.getKeyStoreItemByLabel("me"), readCert(file("me.arm")));
    assertTrue(Files.readString(dir.resolve("me.arm")).startsWith("-----BEGIN CERTIFICATE-----"));
    assertArrayEquals(db.getKeyStoreItemByLabel("me").getEncoded(), Files.readAllBytes(dir.resolve("me.der")));
  }

  @Test
  void deleteKeyAndSignerCertificate() throws Exception {
    KeyDatabase db = create(7, "key");
    db.createSelfSignedCertInKeyStore(0, "me", false, 512, DN, 30, file("me.der"), false);
    db.addCACertificateInKeyStore("signer", file("me.der"), false);

    db.deleteKeyInKeyStore("me");
    db.deleteKeyInKeyStore("signer");
    // One call removes both kinds of entry; type 7 starts with no signers, so the size reaches 0.
    assertEquals(0, db.getKeyStoreInstance().size());
    assertEquals(0, db.getMyCertCount());
    assertEquals(0, db.getCaCertCount());
    assertFalse(db.getKeyLabelList().contains("me"));
  }

  @Test
  void moveKeysBetweenKeyDatabases() throws Exception {
    KeyDatabase from = create(8, "from");
    from.createSelfSignedCertInKeyStore(0, "me", false, 512, DN, 30, null, false);
    KeyDatabase to = create(7, "to");
    // The target's password is changed before the export, so the exported key must be stored and
    // saved under "other", not under the source password.
    to.setKeyDbPwd("other");

    from.exportKeyToKeyStore(to, "me");
    // Reopening with "other" shows that the export saved the target to disk.
    KeyDatabase saved = reopen(to, "other");
    assertEquals(from.getKeyStoreItemByLabel("me"), saved.getKeyStoreItemByLabel("me"));
    assertNotNull(saved.getKeyStoreInstance().getKey("me", "other".toCharArray()));

    // Each element of the renames vector is a String[][] of {old, new} label pairs; here "me"
    // comes in as "renamed", which avoids a clash with the "me" already present.
    Vector renames = new Vector();
    renames.addElement(new String[][] {{"me", "renamed"}});
    saved.importKeyFromKeyStore(from, new String[] {"me"}, renames);
    assertTrue(saved.getKeyStoreInstance().isKeyEntry("renamed"));
    // A self-signed key has a chain of one certificate.
    assertEquals(1, saved.getKeyStoreInstance().getCertificateChain("renamed").length);
    assertTrue(saved.getMyCertLabelList().contains("renamed"));
  }

  @Test
  void changePassword() throws Exception {
    KeyDatabase db = create(9, "key");
    db.createSelfSignedCertInKeyStore(0, "me", false, 512, DN, 30, null, false);
    db.createCertificateRequest("req", 512, DN, file("req.arm"), true);
    // Changing the password must also re-encrypt the pending request's private key, since
    // receiving the signed certificate below works only with the new password.
    db.changeKeyStoreDbPwd("newpwd", 0);

    KeyDatabase opened = reopen(db, "newpwd");
    assertNotNull(opened.getKeyStoreInstance().getKey("me", "newpwd".toCharArray()));
    opened.receiveCertificateChain(signRequest(file("req.arm"), file("signed.arm")), false, true);
    assertNotNull(opened.getKeyStoreInstance().getKey("req", "newpwd".toCharArray()));
    // The type probe gives 0 when the password fails, so 0 here shows that the old password no
    // longer opens the file.
    assertEquals(0, DbKeyStore.getKeyDatabaseTypeByName(db.getKeyDbFileName(), PWD));
  }

  @Test
  void convertToAnotherType() throws Exception {
    KeyDatabase db = create(8, "key");
    db.createSelfSignedCertInKeyStore(0, "me", false, 512, DN, 30, null, false);
    // Swaps the extension of key.jks for the one of type 7.
    String p12 = db.getKeyDbFileNameWithType(7);
    assertEquals(file("key.p12"), p12);

    // reCreateKeyStore fills a new type 7 database from db, whose entries are "me" plus the ten
    // signers of the type 8 source, hence the 11 and 10 asserted below.
    new KeyDatabase(7, p12, PWD, 0).reCreateKeyStore(db);
    KeyDatabase converted = reopen(new KeyDatabase(7, p12, PWD, 0), PWD);
    assertEquals(7, DbKeyStore.getKeyDatabaseTypeByName(p12, PWD));
    assertEquals(11, converted.getKeyCount());
    assertEquals(10, converted.getCaCertCount());
    assertEquals(db.getKeyStoreItemByLabel("me"), converted.getKeyStoreItemByLabel("me"));
  }

  @Test
  void deleteKeyDatabase() throws Exception {
    KeyDatabase db = create(8, "key");
    db.createCertificateRequest("req", 512, DN, file("req.arm"), true);
    db.closeKeyStore();

    // The database file, its label file and its request pairs are deleted; req.arm stays because
    // the caller named it as an export target.
    db.delete();
    String[] left = dir.toFile().list();
    Arrays.sort(left);
    assertArrayEquals(new String[] {"req.arm"}, left);
  }

  @Test
  void loadSettings() throws Exception {
    // Sets a location and a name for type 8, a name with a directory part for type 9, a
    // non-numeric iteration count and a numeric one.
    try (PrintWriter settings = new PrintWriter(file("settings.properties"))) {
      settings.println("DEFAULT_JKS_FILE_LOCATION=" + file("keys"));
      settings.println("DEFAULT_JKS_FILE_NAME=mine.jks");
      settings.println("DEFAULT_JCEKS_FILE_NAME=sub/dir.jck");
      settings.println("DEFAULT_2_IKEYMAN_ITERATION_COUNT=many");
      settings.println("DEFAULT_1_BROWSER_ITERATION_COUNT=3");
    }
    // KMSystem reads the file named by this property; the finally block clears it so later tests
    // read no such file.
    System.setProperty(KMSystem.SETTINGS_PROPERTY, file("settings.properties"));
    try {
      KeyDatabase.loadInitSetting();
      assertEquals(file("keys"), KeyDatabase.getDefaultKeyDbFileLocation(8));
      assertEquals("mine.jks", KeyDatabase.getDefaultKeyDbFileName(8));
      // "sub/dir.jck" holds a slash, so it is not taken as a file name and the default key.jck
      // stands.
      assertEquals("key.jck", KeyDatabase.getDefaultKeyDbFileName(9));
      // The value "many" cannot be read as a number, and the count is expected to be 5.
      assertEquals(5, KeyDatabase.DEFAULT_2_IKEYMAN_ITERATION_COUNT);
      assertEquals(3, KeyDatabase.DEFAULT_1_BROWSER_ITERATION_COUNT);
      // Type 7 has no location setting, so it falls back to the working directory.
      assertEquals(System.getProperty("user.dir"), KeyDatabase.getDefaultKeyDbFileLocation(7));

      // A missing file yields no settings, so loading again puts type 8 back on the working
      // directory.
      System.setProperty(KMSystem.SETTINGS_PROPERTY, file("missing.properties"));
      KeyDatabase.loadInitSetting();
      assertEquals(System.getProperty("user.dir"), KeyDatabase.getDefaultKeyDbFileLocation(8));
      assertEquals(".jks", KeyDatabase.getKeyDbFileExtensionWithType(8));
    } finally {
      System.clearProperty(KMSystem.SETTINGS_PROPERTY);
    }
  }

  @Test
  void copyKeyDatabaseObject() throws Exception {
    KeyDatabase db = create(8, "key");
    db.createSelfSignedCertInKeyStore(0, "me", false, 512, DN, 30, null, false);

    // The copy constructor carries type, file name, password and label lists.
    KeyDatabase copy = new KeyDatabase(db);
    assertEquals(db.getType(), copy.getType());
    assertEquals(db.getKeyDbFileName(), copy.getKeyDbFileName());
    assertEquals(db.getKeyDbPwd(), copy.getKeyDbPwd());
    assertEquals(db.getCaCertLabelList(), copy.getCaCertLabelList());
    assertEquals(db.getMyCertLabelList(), copy.getMyCertLabelList());

    // A blank KeyDatabase that takes only the label lists of another.
    KeyDatabase lists = new KeyDatabase();
    lists.copyKeyLabelLists(db);
    assertEquals(db.getKeyLabelList(), lists.getKeyLabelList());
    assertEquals(db.getCaCertLabelList(), lists.getCaCertLabelList());
  }

  @Test
  void unsupportedOperations() throws Exception {
    KeyDatabase db = create(8, "key");
    // Type 8 has no certificate issuing, and the call fails with the OP_NULL message rather than a
    // file error, although req.arm does not exist.
    KeyDatabaseException e = assertThrows(KeyDatabaseException.class,
        () -> db.issueCertificate("me", 30, file("req.arm"), 0, null, null, true));
    assertEquals(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_OP_NULL"), e.getMessage());
    // Type 8 reports none of these features and no type name of its own.
    assertFalse(db.isCertReqSupported());
    assertFalse(db.isDefaultKeySupported());
    assertFalse(db.isSiteCertSupported());
    assertFalse(db.isStashPwdSupported());
    assertEquals("Unknown key database type", db.getTypeName());
  }
}
