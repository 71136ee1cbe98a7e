/*
 * Shared fixture for the key database tests: a fresh temporary folder for each test, helpers that
 * create and reopen databases there by type, readers for certificate and request files, and a CA
 * that signs requests outside the library.
 */
package com.ibm.ikeyman.basic;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.io.TempDir;

/** Key databases in a temporary folder, and a CA outside the library. */
abstract class KeyDatabaseTestSupport {

  static final String PWD = "secret";
  /**
   * The comma in "Doe, John" makes DNItem quote the common name, which gives exactly DN_STRING.
   */
  static final DNItem DN = new DNItem("Doe, John", "Keys", "Example", "Springfield", "IL", "US");
  static final String DN_STRING = "CN=\"Doe, John\", OU=Keys, O=Example, L=Springfield, ST=IL, C=US";

  /**
   * JUnit fills this with a new empty folder for each test and removes it afterwards, so files
   * from one test never meet another.
   */
  @TempDir
  Path dir;

  String file(String name) {
    return dir.resolve(name).toString();
  }

  KeyDatabase create(int type, String name) throws Exception {
    // The file name takes the extension of the type, e.g. type 8 gives key.jks.
    KeyDatabase db = new KeyDatabase(type, file(name + KeyDatabase.getKeyDbFileExtensionWithType(type)), PWD, 0);
    db.createKeyStore();
    return db;
  }

  /**
   * A second object on the same file, so what it holds comes from disk and not from the first
   * object.
   */
  KeyDatabase reopen(KeyDatabase db, String pwd) throws Exception {
    KeyDatabase opened = new KeyDatabase(db.getType(), db.getKeyDbFileName(), pwd, 0);
    opened.openKeyStore();
    return opened;
  }

  static X509Certificate readCert(String fileName) throws Exception {
    // CertificateFactory reads both DER and base64 input, so .der and .arm files load alike.
    try (FileInputStream in = new FileInputStream(fileName)) {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
  }

  static PKCS10CertificationRequest readRequest(String fileName) throws Exception {
    try (PEMParser parser = new PEMParser(new FileReader(fileName))) {
      return (PKCS10CertificationRequest) parser.readObject();
    }
  }

  /** Signs the request in csrFile with a new CA key, as a CA outside the library does. */
  static String signRequest(String csrFile, String outFile) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // Each call makes a new 1024-bit CA key; only the request's public key has to match a pending
    // key.
    generator.initialize(1024);
    KeyPair ca = generator.generateKeyPair();
    PKCS10CertificationRequest csr = readRequest(csrFile);
    Date now = new Date();
    // Serial 10, issuer CN=Test CA, valid for one day from now; subject and public key are copied
    // from the request so the library can find its pending private key.
    X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("CN=Test CA"),
        BigInteger.TEN, now, new Date(now.getTime() + 86400000L), csr.getSubject(),
        csr.getSubjectPublicKeyInfo());
    try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(outFile))) {
      // Writes the signed certificate as PEM.
      writer.writeObject(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
    }
    return outFile;
  }
}
