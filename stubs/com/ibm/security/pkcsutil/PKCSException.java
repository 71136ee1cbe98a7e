// Stand-in for the vendor runtime's com.ibm.security.pkcsutil.PKCSException.
package com.ibm.security.pkcsutil;

/** A PKCS object could not be built, encrypted or decrypted. */
public class PKCSException extends Exception {

  public PKCSException(String message, Throwable cause) {
    super(message, cause);
  }
}
