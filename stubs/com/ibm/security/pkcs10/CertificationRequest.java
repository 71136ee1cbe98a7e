// Stand-in for the vendor runtime's com.ibm.security.pkcs10.CertificationRequest (only the members this library calls).
package com.ibm.security.pkcs10;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

/** A PKCS#10 certificate request. */
public class CertificationRequest {

  private final PKCS10CertificationRequest request;

  /** The request in its DER encoding. */
  public CertificationRequest(byte[] der) throws IOException {
    request = new PKCS10CertificationRequest(der);
  }

  /** Reads the request from a file, PEM when base64 is true, DER else. */
  public CertificationRequest(String file, boolean base64) throws IOException {
    this(base64 ? readPem(file) : Files.readAllBytes(Paths.get(file)));
  }

  private static byte[] readPem(String file) throws IOException {
    try (PemReader reader = new PemReader(new FileReader(file))) {
      PemObject pem = reader.readPemObject();
      if (pem == null) {
        throw new IOException("no PEM data in " + file);
      }
      return pem.getContent();
    }
  }

  public CertificationRequestInfo getCertRequestInfo() {
    return new CertificationRequestInfo(request.getSubjectPublicKeyInfo());
  }

  /** Writes the request to a file as PEM. */
  public void writeBASE64(String file) throws IOException {
    try (PemWriter writer = new PemWriter(new FileWriter(file))) {
      writer.writeObject(new PemObject("NEW CERTIFICATE REQUEST", request.getEncoded()));
    }
  }
}
