// Stand-in for the vendor runtime's com.ibm.security.pkcs8.EncryptedPrivateKeyInfo (only the members this library calls).
package com.ibm.security.pkcs8;

import com.ibm.security.pkcsutil.PKCSException;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.util.io.pem.PemReader;

/**
 * A PKCS#8 private key encrypted with a password (PKCS#5 password-based encryption). A PBES2
 * scheme such as PBEWithHmacSHA256AndAES_256 is stored under the PBES2 identifier.
 */
public class EncryptedPrivateKeyInfo {

  private final javax.crypto.EncryptedPrivateKeyInfo info;

  EncryptedPrivateKeyInfo(byte[] pkcs8, char[] password, String pbeAlgorithm) throws PKCSException {
    try {
      byte[] salt = new byte[8];
      new SecureRandom().nextBytes(salt);
      Cipher cipher = Cipher.getInstance(pbeAlgorithm);
      cipher.init(Cipher.ENCRYPT_MODE, secretKey(pbeAlgorithm, password),
          new PBEParameterSpec(salt, 10000));
      AlgorithmParameters params = cipher.getParameters();
      if (pbeAlgorithm.startsWith("PBEWithHmac")) {
        params = AlgorithmParameters.getInstance("PBES2");
        params.init(cipher.getParameters().getEncoded());
      }
      info = new javax.crypto.EncryptedPrivateKeyInfo(params, cipher.doFinal(pkcs8));
    } catch (GeneralSecurityException | IOException e) {
      throw new PKCSException(e.getMessage(), e);
    }
  }

  /** Reads the encrypted key from a file, PEM when base64 is true, DER else. */
  public EncryptedPrivateKeyInfo(String file, boolean base64) throws IOException {
    if (base64) {
      try (PemReader reader = new PemReader(new FileReader(file))) {
        info = new javax.crypto.EncryptedPrivateKeyInfo(reader.readPemObject().getContent());
      }
    } else {
      info = new javax.crypto.EncryptedPrivateKeyInfo(Files.readAllBytes(Paths.get(file)));
    }
  }

  /** Writes the DER encoding. */
  public void encode(OutputStream out) throws IOException {
    out.write(info.getEncoded());
  }

  /** The PKCS#8 encoding of the key; a wrong password throws PKCSException. */
  public byte[] decrypt(char[] password) throws PKCSException {
    try {
      // the parameters of PBES2 name its scheme, e.g. PBEWithHmacSHA256AndAES_256
      String pbeAlgorithm = info.getAlgName().equals("PBES2")
          ? info.getAlgParameters().toString() : info.getAlgName();
      Cipher cipher = Cipher.getInstance(pbeAlgorithm);
      cipher.init(Cipher.DECRYPT_MODE, secretKey(pbeAlgorithm, password),
          info.getAlgParameters());
      return info.getKeySpec(cipher).getEncoded();
    } catch (GeneralSecurityException e) {
      throw new PKCSException(e.getMessage(), e);
    }
  }

  private static SecretKey secretKey(String pbeAlgorithm, char[] password)
      throws GeneralSecurityException {
    return SecretKeyFactory.getInstance(pbeAlgorithm).generateSecret(new PBEKeySpec(password));
  }
}
