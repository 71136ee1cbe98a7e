package com.ibm.ikeyman.basic;

import java.io.File;

/** File name helpers. */
public class KMUtil {

  /** Characters that a plain file name may not hold. */
  private static final String INVALID_FILE_NAME_CHARS = "/\\:*?\"<>|";

  /**
   * @return the full path of name, or null for a null name.
   */
  static String getFullPathFileName(String name) {
    if (name == null) {
      return null;
    }
    return new File(name).getAbsolutePath();
  }

  /**
   * @return true if name is a non-empty file name without a directory part or
   *         a character that file names may not hold.
   */
  static boolean isValidFileName(String name) {
    if (name.trim().length() == 0) {
      return false;
    }
    for (int i = 0; i < name.length(); i++) {
      if (INVALID_FILE_NAME_CHARS.indexOf(name.charAt(i)) >= 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * @param fileName
   *          a file name with or without a directory part.
   * @param ext
   *          the new extension with its dot, e.g. ".jks"; null drops the
   *          extension.
   * @return fileName with its extension replaced by ext.
   */
  static String changeFileNameExtension(String fileName, String ext) {
    int dot = fileName.lastIndexOf('.');
    String base = (dot > fileName.lastIndexOf(File.separatorChar)) ? fileName.substring(0, dot) : fileName;
    return (ext == null) ? base : base + ext;
  }
}
