package com.ibm.ikeyman.basic;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Messages, the working directory and the settings file of the library.
 * 
 * <P>
 * The settings file is a properties file named by the system property
 * <b>ikeyman.settings</b>, or else <b>ikeyman.properties</b> in the working
 * directory. KeyDatabase.loadInitSetting reads it.
 */
public class KMSystem {

  /** System property naming the settings file. */
  public static final String SETTINGS_PROPERTY = "ikeyman.settings";

  /** Settings file read when the system property is not set. */
  public static final String DEFAULT_SETTINGS_FILE_NAME = "ikeyman.properties";

  /** Readable text of the GSKKM_ERR_* keys. */
  private static final ResourceBundle messages =
      ResourceBundle.getBundle("com.ibm.ikeyman.basic.KMMessages");

  /**
   * @param key
   *          a GSKKM_ERR_* key.
   * @return the readable message for the key.
   */
  static String getNLSErrString(String key) {
    return messages.getString(key);
  }

  static String getWorkingDirName() {
    return System.getProperty("user.dir");
  }

  /**
   * @param name
   *          the name of a setting, e.g. DEFAULT_JKS_FILE_NAME.
   * @return the value from the settings file, or null if the setting or the
   *         file is missing.
   */
  static String getInitSetting(String name) {
    Properties settings = new Properties();
    try (FileInputStream in = new FileInputStream(
        System.getProperty(SETTINGS_PROPERTY, DEFAULT_SETTINGS_FILE_NAME))) {
      settings.load(in);
    } catch (IOException e) {
      return null;
    }
    return settings.getProperty(name);
  }
}
