package com.ibm.ikeyman.basic;

/**
 * Thrown by KeyDatabase and DbKeyStore. The message is the readable text of
 * a GSKKM_ERR_* key, as KMSystem.getNLSErrString gives it.
 */
public class KeyDatabaseException extends Exception {

  public KeyDatabaseException(String message) {
    super(message);
  }

  /**
   * @param message
   *          the readable text of the error.
   * @param errorKey
   *          the GSKKM_ERR_* key the text was looked up under.
   */
  public KeyDatabaseException(String message, String errorKey) {
    super(message);
  }
}
