// Stand-in for the vendor runtime's com.ibm.security.pkcs8.PrivateKeyInfo (only the members this library calls).
package com.ibm.security.pkcs8;

import com.ibm.security.pkcsutil.PKCSException;

import java.io.IOException;
import java.security.PrivateKey;

import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/** A private key in its PKCS#8 encoding. */
public class PrivateKeyInfo implements PrivateKey {

  private final PrivateKey key;

  /** Decodes a PKCS#8 PrivateKeyInfo; throws IOException when it does not decode. */
  public PrivateKeyInfo(byte[] pkcs8) throws IOException {
    key = new JcaPEMKeyConverter().getPrivateKey(
        org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(pkcs8));
  }

  public String getAlgorithm() {
    return key.getAlgorithm();
  }

  public String getFormat() {
    return key.getFormat();
  }

  public byte[] getEncoded() {
    return key.getEncoded();
  }

  /** The key encrypted with password-based encryption, e.g. digest "HmacSHA256" and cipher "AES_256". */
  public EncryptedPrivateKeyInfo encrypt(char[] password, String digest, String cipher)
      throws PKCSException {
    return new EncryptedPrivateKeyInfo(getEncoded(), password, "PBEWith" + digest + "And" + cipher);
  }
}
