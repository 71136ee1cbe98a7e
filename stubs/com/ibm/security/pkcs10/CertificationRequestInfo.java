// Stand-in for the vendor runtime's com.ibm.security.pkcs10.CertificationRequestInfo (only the members this library calls).
package com.ibm.security.pkcs10;

import java.security.InvalidKeyException;
import java.security.PublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/** The signed part of a PKCS#10 request. */
public class CertificationRequestInfo {

  private final SubjectPublicKeyInfo subjectPublicKeyInfo;

  CertificationRequestInfo(SubjectPublicKeyInfo subjectPublicKeyInfo) {
    this.subjectPublicKeyInfo = subjectPublicKeyInfo;
  }

  /** The public key the request is for. */
  public PublicKey getSubjectPublicKeyInfo() throws InvalidKeyException {
    try {
      return new JcaPEMKeyConverter().getPublicKey(subjectPublicKeyInfo);
    } catch (PEMException e) {
      throw new InvalidKeyException(e.getMessage(), e);
    }
  }
}
