// Stand-in for the vendor runtime's com.ibm.security.x509.CertAndKeyGen (only the members this library calls).
package com.ibm.security.x509;

import com.ibm.security.pkcs10.CertificationRequest;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/** Generates a key pair, then a self-signed certificate or a PKCS#10 request for it. */
public class CertAndKeyGen {

  private final KeyPairGenerator keyGen;
  private final String sigAlg;
  private KeyPair pair;

  public CertAndKeyGen(String keyType, String sigAlg) throws NoSuchAlgorithmException {
    keyGen = KeyPairGenerator.getInstance(keyType);
    this.sigAlg = sigAlg;
  }

  public void generate(int keySize) throws InvalidKeyException {
    try {
      keyGen.initialize(keySize, new SecureRandom());
    } catch (InvalidParameterException e) {
      throw new InvalidKeyException(e.getMessage(), e);
    }
    pair = keyGen.generateKeyPair();
  }

  public PrivateKey getPrivateKey() {
    return pair.getPrivate();
  }

  /** A certificate for the public key, issued by and to name, valid for validity seconds from now. */
  public X509Certificate getSelfCertificate(X500Name name, long validity)
      throws CertificateException, InvalidKeyException, SignatureException,
      NoSuchAlgorithmException, NoSuchProviderException {
    Date notBefore = new Date();
    Date notAfter = new Date(notBefore.getTime() + validity * 1000L);
    JcaX509v1CertificateBuilder builder = new JcaX509v1CertificateBuilder(name.principal,
        BigInteger.valueOf(notBefore.getTime()), notBefore, notAfter, name.principal, pair.getPublic());
    return new JcaX509CertificateConverter().getCertificate(builder.build(signer()));
  }

  /** A PKCS#10 request for the public key with the subject name, signed with the private key. */
  public CertificationRequest getCertRequest(X500Name name)
      throws InvalidKeyException, SignatureException, IOException {
    return new CertificationRequest(new JcaPKCS10CertificationRequestBuilder(name.principal,
        pair.getPublic()).build(signer()).getEncoded());
  }

  private ContentSigner signer() throws SignatureException {
    try {
      return new JcaContentSignerBuilder(sigAlg).build(pair.getPrivate());
    } catch (OperatorCreationException e) {
      throw new SignatureException(e.getMessage(), e);
    }
  }
}
