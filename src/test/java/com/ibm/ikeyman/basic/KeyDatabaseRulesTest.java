/*
 * Checks that each job refuses bad input with the right GSKKM_ERR_* message and leaves the
 * database as it was, and pins the rules the jobs rest on: when labels clash, how the type probe
 * fails and which check wins when several inputs are bad. Each error is compared by its full
 * readable text from KMSystem, after an optional prefix.
 */
package com.ibm.ikeyman.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The errors that the jobs check for, and the rules they rest on. */
class KeyDatabaseRulesTest extends KeyDatabaseTestSupport {

  static void assertError(String key, Executable call) {
    assertError("", key, call);
  }

  /**
   * Duplicate-label errors put the label in quotes and a space before the text, e.g. "\"me\" "
   * followed by the GSKKM_ERR_DATABASE_DUPLICATE_KEY message; other errors use an empty prefix.
   */
  static void assertError(String prefix, String key, Executable call) {
    KeyDatabaseException e = assertThrows(KeyDatabaseException.class, call);
    assertEquals(prefix + KMSystem.getNLSErrString(key), e.getMessage());
  }

  @Test
  void refusesInvalidTypeAndWrongPassword() throws Exception {
    // Types 1 and 0 are refused by the constructor already, whatever the file name.
    assertError("GSKKM_ERR_CMN_KEYDB_INVALID_TYPE", () -> new KeyDatabase(1, file("key.kdb"), PWD, 0));
    assertError("GSKKM_ERR_CMN_KEYDB_INVALID_TYPE", () -> new KeyDatabase(0, file("key"), PWD, 0));

    KeyDatabase db = create(8, "key");
    db.saveKeyStore();
    // A wrong password is not caught when the object is built, only when openKeyStore reads the
    // file.
    assertError("GSKKM_ERR_IO", () -> new KeyDatabase(8, db.getKeyDbFileName(), "wrong", 0).openKeyStore());
  }

  @Test
  void typeProbeGivesZeroForWrongPasswordOrNoKeyStore() throws Exception {
    for (int type = 7; type <= 9; type++) {
      KeyDatabase db = create(type, "key");
      db.saveKeyStore();
      // The probe reports a wrong password as 0 rather than throwing.
      assertEquals(0, KeyDatabase.getKeyDatabaseTypeByName(db.getKeyDbFileName(), "wrong"));
    }
    Files.writeString(dir.resolve("text.jks"), "not a key store");
    // A file that is no key store and a missing file both give 0 instead of an exception.
    assertEquals(0, DbKeyStore.getKeyDatabaseTypeByName(file("text.jks"), PWD));
    assertEquals(0, DbKeyStore.getKeyDatabaseTypeByName(file("missing.jks"), PWD));
    // By name alone a .jks file gives the unknown type, unlike .kdb.
    assertEquals(KeyDatabase.KEY_DATABASE_TYPE_UNKNOWN, KeyDatabase.getKeyDatabaseTypeByName("key.jks"));
  }

  @Test
  void addSignerCertificateErrors() throws Exception {
    KeyDatabase db = create(7, "key");
    db.createSelfSignedCertInKeyStore(0, "me", false, 512, DN, 30, file("me.arm"), true);
    Files.writeString(dir.resolve("text.arm"), "not a certificate");

    // "me" is already a personal certificate label, so a signer may not take it.
    assertError("\"me\" ", "GSKKM_ERR_DATABASE_DUPLICATE_KEY",
        () -> db.addCACertificateInKeyStore("me", file("me.arm"), true));
    assertError("GSKKM_ERR_FILE_OPEN_TO_READ", () -> db.addCACertificateInKeyStore("a", file("missing.arm"), true));
    assertError("GSKKM_ERR_X509", () -> db.addCACertificateInKeyStore("b", file("text.arm"), true));
    // None of the three failed adds left a signer behind.
    assertEquals(0, db.getCaCertCount());
  }

  @Test
  void selfSignedCertificateErrors() throws Exception {
    KeyDatabase db = create(8, "key");
    db.createSelfSignedCertInKeyStore(0, "me", false, 512, DN, 30, null, false);

    // 2048 bits is refused, while 512 and 1024 work in other tests.
    assertError("GSKKM_ERR_CRYPTO_UNSUPPORTED_KEY_SIZE",
        () -> db.createSelfSignedCertInKeyStore(0, "big", false, 2048, DN, 30, null, false));
    assertError("\"me\" ", "GSKKM_ERR_DATABASE_DUPLICATE_KEY",
        () -> db.createSelfSignedCertInKeyStore(0, "me", false, 512, DN, 30, null, false));
    DNItem invalid = new DNItem("a+", null, null, null, null, null);
    // The common name "a+" is expected to be refused as DN input.
    assertError("GSKKM_ERR_INVALID_DN_INPUT",
        () -> db.createSelfSignedCertInKeyStore(0, "bad", false, 512, invalid, 30, null, false));
    // The failed calls added no personal certificate.
    assertEquals(Arrays.asList("me"), db.getMyCertLabelList());
    // The output folder does not exist, so writing the certificate file fails.
    assertError("GSKKM_ERR_FILE_WRITE",
        () -> db.createSelfSignedCertInKeyStore(0, "nodir", false, 512, DN, 30, file("no/dir.arm"), true));
  }

  @Test
  void certificateRequestErrors() throws Exception {
    KeyDatabase db = create(9, "key");
    // A request asked for without the base64 flag fails with GSKKM_ERR_UNKNOWN.
    assertError("GSKKM_ERR_UNKNOWN", () -> db.createCertificateRequest("req", 512, DN, file("req.arm"), false));
    assertError("GSKKM_ERR_FILENAME_NULL", () -> db.createCertificateRequest("req", 512, DN, null, true));
    assertError("GSKKM_ERR_CRYPTO_UNSUPPORTED_KEY_SIZE",
        () -> db.createCertificateRequest("req", 2048, DN, file("req.arm"), true));
    // After these failures no request is pending and no request file was written.
    assertEquals(0, db.getReqKeyCount());
    assertFalse(Files.exists(dir.resolve("req.arm")));

    assertError("GSKKM_ERR_CRYPTO_ENGINE", () -> db.extractCertificateRequest("req", file("out.arm")));
    // The file name is checked before the label: "req" is not pending, yet the error is the null
    // file name.
    assertError("GSKKM_ERR_FILENAME_NULL", () -> db.extractCertificateRequest("req", null));
  }

  @Test
  void receiveRefusesCertificateOfNoPendingRequest() throws Exception {
    KeyDatabase db = create(8, "key");
    db.createSelfSignedCertInKeyStore(0, "me", false, 512, DN, 30, file("me.arm"), true);
    // The certificate's key belongs to no pending request, both here with none pending and below
    // with one pending for another key.
    assertError("GSKKM_ERR_REQKEY_FOR_CERT_NULL", () -> db.receiveCertificateChain(file("me.arm"), false, true));

    db.createCertificateRequest("req", 512, DN, file("req.arm"), true);
    assertError("GSKKM_ERR_REQKEY_FOR_CERT_NULL", () -> db.receiveCertificateChain(file("me.arm"), false, true));
    // A refused certificate leaves the pending request in place.
    assertEquals(Arrays.asList("req"), db.getReqKeyLabelList());
    assertError("GSKKM_ERR_NULL_PARAMETER", () -> db.receiveCertificateChain(null, false, true));
  }

  /**
   * CertReqFile gives each new request the lowest unused pair number: "first" takes REQ1 and
   * "second" REQ2, and once "first" is deleted "third" takes REQ1 again, so its file equals
   * first's.
   */
  @Test
  void pendingRequestsArePairedWithTheirLabels() throws Exception {
    KeyDatabase db = create(7, "key");
    db.createCertificateRequest("first", 512, DN, file("first.arm"), true);
    db.createCertificateRequest("second", 512, DN, file("second.arm"), true);
    String first = db.getCertReqByLabel("first");
    db.deleteCertRequest("first");

    db.createCertificateRequest("third", 512, DN, file("third.arm"), true);
    String signed = signRequest(file("second.arm"), file("signed.arm"));
    db.receiveCertificateChain(signed, false, true);

    assertEquals(first, db.getCertReqByLabel("third"));
    assertEquals(Arrays.asList("third"), db.getReqKeyLabelList());
    // After the removals reorder the lists, the certificate for "second" still meets the key made
    // for "second".
    assertEquals(db.getKeyStoreItemByLabel("second").getPublicKey(),
        readCert(signed).getPublicKey());
  }

  @Test
  void extractCertificateErrors() throws Exception {
    KeyDatabase db = create(8, "key");
    assertError("GSKKM_ERR_KEYREC_CERTIFICATE_NULL", () -> db.extractCertFromKeyStore("nobody", file("c.arm"), true));
    // The null file name wins over the label, since "me" does not exist in this database either.
    assertError("GSKKM_ERR_NULL_PARAMETER", () -> db.extractCertFromKeyStore("me", null, true));
  }

  @Test
  void importWithTakenLabelImportsNothing() throws Exception {
    KeyDatabase from = create(8, "key");
    from.createSelfSignedCertInKeyStore(0, "a", false, 512, DN, 30, null, false);
    from.createSelfSignedCertInKeyStore(0, "b", false, 512, DN, 30, null, false);
    KeyDatabase to = create(7, "to");
    to.createSelfSignedCertInKeyStore(0, "b", false, 512, DN, 30, null, false);

    // Every label is checked before anything is copied, so the clash on "b" keeps "a" out as well.
    assertError("\"b\" ", "GSKKM_ERR_DATABASE_DUPLICATE_KEY",
        () -> to.importKeyFromKeyStore(from, new String[] {"a", "b"}, null));
    assertFalse(to.getKeyStoreInstance().containsAlias("a"));
    assertError("\"b\" ", "GSKKM_ERR_DATABASE_DUPLICATE_KEY", () -> from.exportKeyToKeyStore(to, "b"));
    // A source label that does not exist gives GSKKM_ERR_KEY_GET_BY_LABEL.
    assertError("GSKKM_ERR_KEY_GET_BY_LABEL", () -> from.exportKeyToKeyStore(to, "nobody"));
  }
}
