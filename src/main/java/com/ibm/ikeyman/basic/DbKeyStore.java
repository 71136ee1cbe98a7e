package com.ibm.ikeyman.basic;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Vector;

/**
 * Static class to manage KeyStore types and their mapping to KeyDatabase
 * types.
 * 
 * <P>
 * <b>Implementation</b>:
 * <P>
 * DbKeyStore currently supports the following KeyStores:
 * <P>
 * Standard (KeyDatabase ids in parenthesis)
 * <P>
 * <ul>
 * <li>java PKCS12 KeyStore (7)</li>
 * <li>java JKS KeyStore (8)</li>
 * <li>java JCEKS KeyStore (9)</li>
 * </ul>
 * 
 * <P>
 * Any other KeyStore type maps to KeyDatabase type 0.
 * 
 * <P>
 * <b>Limitations</b>: DbKeyStore only supports <b>.p12</b>, <b>.jceks</b>, and
 * <b>.jks</b>.
 * <P>
 */
public class DbKeyStore implements TrustedRoots {

  /** KeyStore type to reference PKCS12KS KeyStores. */
  final static String PKCS12 = "PKCS12KS";

  /** KeyStore type to reference JKS KeyStores. */
  final static String JKS = "JKS";

  /** KeyStore type to reference JCEKS KeyStores. */
  final static String JCEKS = "JCEKS";

  /** Key type for RSA keys. */
  final static String RSAKEYTYPE = "RSA";

  /** Key type for DSA keys. */
  final static String DSAKEYTYPE = "DSA";

  /** Signature algorithm returned by getKeyStoreSigAlg. */
  final static String SIGALG = "MD5WithRSA";

  /** List of the supported KeyStore types. */
  static String[] kTypes = null;

  /** List of the keyStore to keyDatabase types. */
  static int[] dbTypes = null;

  /** List of all supported key store types */
  static String[] defaultKeyStoreTypes = {PKCS12, JKS, JCEKS};

  /**
   * Method to generate trusted root certificates. These must be added to all
   * the .jks and .jceks KeyStores.
   * 
   * @param ks
   *          add the trusted roots to this KeyStore.
   * 
   *          <P>
   *          Thrown Exceptions: KeyDatabaseException: if a KeyStoreException
   *          occurs or if a problem generating a certificate occurs, then this
   *          exception is thrown.
   */
  static void addTrustedRootCertificates(KeyStore ks)
      throws KeyDatabaseException {

    // Entries are added one by one, so a failure partway through leaves the roots added so far in
    // ks.
    try {
      /*
       * General Purpose Roots
       */
      CertificateFactory cf = CertificateFactory.getInstance("X.509");

      // setCertificateEntry replaces an existing trusted-certificate entry under the same alias.
      // If the alias already holds a key entry it throws KeyStoreException.
      ks.setCertificateEntry("Verisign Class 3 Public Primary Certification Authority",
          cf.generateCertificate(new ByteArrayInputStream(
              CLASS3_ROOT_SELF_SIGNED_CERT)));
      ks.setCertificateEntry("Verisign Class 2 Public Primary Certification Authority",
          cf.generateCertificate(new ByteArrayInputStream(
              CLASS2_ROOT_SELF_SIGNED_CERT)));
      ks.setCertificateEntry("Verisign Class 1 Public Primary Certification Authority",
          cf.generateCertificate(new ByteArrayInputStream(
              CLASS1_ROOT_SELF_SIGNED_CERT)));
      ks.setCertificateEntry("RSA Secure Server Certification Authority",
          cf.generateCertificate(new ByteArrayInputStream(
              RSA_SECURE_SERVER_CA_SELF_SIGNED_CERT)));
      ks.setCertificateEntry("Verisign Test CA Root Certificate",
          cf.generateCertificate(new ByteArrayInputStream(
              VERISIGN_TEST_CA_SELF_SIGNED_CERT)));
      // THAWTE ROOT Certificates
      ks.setCertificateEntry("Thawte Server CA",
          cf.generateCertificate(new ByteArrayInputStream(
              THAWTE_ROOT_SELF_SIGNED_CERT)));
      ks.setCertificateEntry("Thawte Premium Server CA",
          cf.generateCertificate(new ByteArrayInputStream(
              THAWTE_SPR_ROOT_SELF_SIGNED_CERT)));
      ks.setCertificateEntry("Thawte Personal Basic CA",
          cf.generateCertificate(new ByteArrayInputStream(
              THAWTE_PBASIC_ROOT_SELF_SIGNED_CERT)));
      ks.setCertificateEntry("Thawte Personal Freemail CA",
          cf.generateCertificate(new ByteArrayInputStream(
              THAWTE_PFREE_ROOT_SELF_SIGNED_CERT)));
      ks.setCertificateEntry("Thawte Personal Premium CA",
          cf.generateCertificate(new ByteArrayInputStream(
              THAWTE_PPR_ROOT_SELF_SIGNED_CERT)));
    } catch (CertificateException ce) {
      // Any certificate that fails to parse ends the whole method with the X.509 error.
      throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_X509"));
    } catch (KeyStoreException ke) {
      // This is reached when ks refuses an entry, for example a store that has not been loaded, or
      // an alias already used by a key entry.
      throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_KEY_INSERT"));
    }

  }

  /**
   * Method in DbKeyStore to check whether a given KeyStore type accepts a
   * given alias name. Currently no supported type is handled specially, so
   * this method always returns false.
   * 
   * @param dbType
   *          the dbType for the KeyStore to verify.
   * @param alias
   *          the alias in string form to check in the KeyStore.
   * @param ks
   *          KeyStore to verify that an alias can be inserted into it.
   * 
   * @return false for every type.
   */
  static boolean checkAlias(int dbType, String alias, KeyStore ks) {
    switch (dbType) {
      case KeyDatabase.KEY_STORAGE_TYPE_PKCS12:
        return false;
      case KeyDatabase.KEY_STORAGE_TYPE_JKS:
        return false;
      case KeyDatabase.KEY_STORAGE_TYPE_JCEKS:
        return false;
      default:
        return false;
    }

  }

  /**
   * Method in DbKeyStore to indicate how the KeyStore handles key alias checks.
   * Currently no supported type is handled specially, so this method always
   * returns false.
   * 
   * @param alias
   *          the alias to check in the KeyStore.
   * @param inKs
   *          the input KeyStore containing the dbType for the alias check.
   * @param outKs
   *          the output KeyStore the alias would be added to.
   * 
   * @return false for every type.
   */
  static boolean checkAlias(String alias, KeyStore inKs, KeyStore outKs) {
    // The type reported by inKs must match one of the constants exactly, or it maps to 0. Every
    // branch returns false either way.
    switch (DbKeyStore.getDbTypeFromKeyStore(inKs.getType())) {
      case KeyDatabase.KEY_STORAGE_TYPE_PKCS12:
        return false;
      case KeyDatabase.KEY_STORAGE_TYPE_JKS:
        return false;
      case KeyDatabase.KEY_STORAGE_TYPE_JCEKS:
        return false;
      default:
        return false;
    }
  }

  /**
   * Create a keyStore instance from input parameter.
   * 
   * @param dbType
   *          The keydatabase type, 7: PKCS12, 8: JKS, 9: JCEKS.
   * @return A keyStore instance.
   * @throws KeyStoreException
   */
  static KeyStore createKeyStoreInstance(int dbType) throws KeyStoreException {
    // For an id other than 7, 8 or 9, keyStoreType is null and none of the checks below match, so
    // the KeyStoreException is thrown.
    String keyStoreType = getKeyStoreTypeFromDb(dbType);
    if (PKCS12.equals(keyStoreType))
      return KeyStore.getInstance(keyStoreType);
    if (JKS.equals(keyStoreType))
      return KeyStore.getInstance(keyStoreType);
    if (JCEKS.equals(keyStoreType))
      return KeyStore.getInstance(keyStoreType);
    throw new KeyStoreException();
  }

  /**
   * Method to map from KeyStore type to the KeyDatabase type.
   * 
   * @param keystoreType
   *          The KeyStoreType to convert to the corresponding KeyDatabase type.
   * 
   * @return int dbType, or 0 for an unknown KeyStore type.
   */
  static int getDbTypeFromKeyStore(String keystoreType) {
    // The string must equal a constant exactly, so a null keystoreType throws
    // NullPointerException. Any other spelling maps to 0.
    if (keystoreType.equals(PKCS12))
      return KeyDatabase.KEY_STORAGE_TYPE_PKCS12;
    else if (keystoreType.equals(JKS))
      return KeyDatabase.KEY_STORAGE_TYPE_JKS;
    else if (keystoreType.equals(JCEKS))
      return KeyDatabase.KEY_STORAGE_TYPE_JCEKS;
    else
      return KeyDatabase.KEY_DATABASE_TYPE_UNKNOWN;
  }

  static String getDefaultKeyDbFileLocation(int dbType) {
    // An id other than 7, 8 or 9 falls through and returns the working directory name.
    String location = KMSystem.getWorkingDirName();

    switch (dbType) {
      case KeyDatabase.KEY_STORAGE_TYPE_PKCS12:
        location = KeyDatabase.DEFAULT_PKCS12_FILE_LOCATION;
        break;
      case KeyDatabase.KEY_STORAGE_TYPE_JCEKS:
        location = KeyDatabase.DEFAULT_JCEKS_FILE_LOCATION;
        break;
      case KeyDatabase.KEY_STORAGE_TYPE_JKS:
        location = KeyDatabase.DEFAULT_JKS_FILE_LOCATION;
        break;
    }

    return location;
  }

  static String getDefaultKeyDbFileName(int dbType) {
    // An id other than 7, 8 or 9 returns this empty string.
    String fileName = "";

    switch (dbType) {
      case KeyDatabase.KEY_STORAGE_TYPE_PKCS12:
        fileName = KeyDatabase.DEFAULT_PKCS12_FILE_NAME;
        break;
      case KeyDatabase.KEY_STORAGE_TYPE_JCEKS:
        fileName = KeyDatabase.DEFAULT_JCEKS_FILE_NAME;
        break;
      case KeyDatabase.KEY_STORAGE_TYPE_JKS:
        fileName = KeyDatabase.DEFAULT_JKS_FILE_NAME;
        break;
    }

    return fileName;
  }

  /**
   * Returns the keydatabase type by checking a keydatabase file.
   * 
   * @param keyStoreFileName
   *          keydatabase file name.
   * @param password
   *          password used to access the keydatabase.
   * 
   * @return The keydatabase type, 7: PKCS12, 8: JKS, 9: JCEKS, or 0 if the
   *         file could not be loaded with any supported type.
   * 
   */
  public static int getKeyDatabaseTypeByName(String keyStoreFileName,
      String password) {
    String[] keyStoreTypes = getSupportedKeyStoreTypes();
    FileInputStream ksfis = null;
    KeyStore testKeyStore = null;
    // Each supported type is tried in the order of defaultKeyStoreTypes (PKCS12KS, JKS, JCEKS),
    // and the first type whose load succeeds is the one reported. A file readable by more than one
    // type therefore gets the earliest match.
    for (int i = 0; i < keyStoreTypes.length; i++) {
      try {
        // The file is reopened on every attempt because a failed load has already consumed part of
        // the previous stream.
        ksfis = new FileInputStream(keyStoreFileName);
        testKeyStore = KeyStore.getInstance(keyStoreTypes[i]);
        // A wrong password, an unreadable file or a null password all throw here or earlier. They
        // land in the catch, so the next type is tried and 0 is returned when every type fails.
        testKeyStore.load(ksfis, password.toCharArray());
        ksfis.close();
        return getDbTypeFromKeyStore(keyStoreTypes[i]);
      } catch (Exception e) {
        try {
          // If the open itself failed, ksfis is still null or the stream from the previous
          // attempt. Any exception from this close is swallowed on purpose so the loop keeps
          // going.
          ksfis.close();
        } catch (Exception e1) {
        }
        continue;
      }
    }
    return KeyDatabase.KEY_DATABASE_TYPE_UNKNOWN;
  }

  static String getKeyDbFileExtensionWithType(int kdbtype) {
    // An id other than 7, 8 or 9 returns null, so callers must check before appending it.
    String kdbFileExtWithType = null;
    switch (kdbtype) {
      case KeyDatabase.KEY_STORAGE_TYPE_PKCS12:
        kdbFileExtWithType = KeyDatabase.DEFAULT_PKCS12_FILE_NAME_EXT;
        break;
      case KeyDatabase.KEY_STORAGE_TYPE_JKS:
        kdbFileExtWithType = KeyDatabase.DEFAULT_JKS_FILE_NAME_EXT;
        break;
      case KeyDatabase.KEY_STORAGE_TYPE_JCEKS:
        kdbFileExtWithType = KeyDatabase.DEFAULT_JCEKS_FILE_NAME_EXT;
        break;
    }
    return kdbFileExtWithType;
  }

  /**
   * Method to return the key type to use based on the keyDatabase type.
   * 
   * @param type
   *          the type of the KeyStore to get the key type for.
   * 
   * @return String key type.
   * 
   * @throws KeyDatabaseException
   *           for invalid types.
   */
  static String getKeyStoreKeyType(int type) throws KeyDatabaseException {
    // All three supported ids share the RSA key type. Any other id, including 0 from an unknown
    // store type, throws.
    switch (type) {
      case KeyDatabase.KEY_STORAGE_TYPE_PKCS12:
        return RSAKEYTYPE;
      case KeyDatabase.KEY_STORAGE_TYPE_JKS:
        return RSAKEYTYPE;
      case KeyDatabase.KEY_STORAGE_TYPE_JCEKS:
        return RSAKEYTYPE;
      default:
        throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_INVALID_TYPE"));
    }
  }

  /**
   * Method to return the signature algorithm to use based on the keyDatabase
   * type.
   * 
   * @param type
   *          the type of the KeyStore to get the signature algorithm for.
   * 
   * @return String signature algorithm.
   * 
   * @throws KeyDatabaseException
   *           for invalid types.
   */
  static String getKeyStoreSigAlg(int type) throws KeyDatabaseException {
    // All three supported ids share MD5WithRSA. Any other id throws.
    switch (type) {
      case KeyDatabase.KEY_STORAGE_TYPE_PKCS12:
        return SIGALG;
      case KeyDatabase.KEY_STORAGE_TYPE_JKS:
        return SIGALG;
      case KeyDatabase.KEY_STORAGE_TYPE_JCEKS:
        return SIGALG;
      default:
        throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_INVALID_TYPE"));
    }
  }

  /**
   * Method to map from keyDatabase type to and KeyStore type.
   * 
   * @param dbType
   *          the keyDatabase type to convert to the corresponding KeyStore
   *          type.
   * 
   * @return KeyStore value, or null for an unknown type.
   */
  static String getKeyStoreTypeFromDb(int dbType) {
    // This is the inverse of getDbTypeFromKeyStore for 7, 8 and 9. 0 and every other id give null.
    switch (dbType) {
      case KeyDatabase.KEY_STORAGE_TYPE_PKCS12:
        return PKCS12;
      case KeyDatabase.KEY_STORAGE_TYPE_JKS:
        return JKS;
      case KeyDatabase.KEY_STORAGE_TYPE_JCEKS:
        return JCEKS;
      default:
        return null;
    }
  }

  /**
   * Return an array of ints representing the database types supported.
   * 
   * @return int [] list of all supported keystore types.
   */
  static int[] getSupportedDbTypes() {
    // Checking kTypes is enough because the probe fills kTypes and dbTypes in the same pass.
    if (kTypes == null)
      DbKeyStore.getSupportedKeyStoreTypes();
    return dbTypes;
  }

  /**
   * Get KeyStore types supported by DbKeyStore. A KeyStore type is treated as
   * supported if an instance of it can be created. The result is cached.
   * 
   * @return String [] list of all supported keystore types.
   */
  static String[] getSupportedKeyStoreTypes() {
    // The probe runs only once, while kTypes is null, and later calls return the cached array.
    // Providers added after the first call are not seen.
    if (kTypes == null) {
      Vector list = new Vector();

      for (int i = 0; i < defaultKeyStoreTypes.length; ++i) {
        try {
          KeyStore.getInstance(defaultKeyStoreTypes[i]);
          // If no exception is thrown, we consider it supported.
          list.addElement(defaultKeyStoreTypes[i]);
        } catch (Exception e) {
          // Do nothing but keep trying.
        }
      }
      // kTypes and dbTypes are parallel arrays with the same length and order, so dbTypes[i] is
      // always the KeyDatabase id of kTypes[i]. Types whose getInstance failed are left out of
      // both.
      kTypes = new String[list.size()];
      dbTypes = new int[list.size()];
      for (int i = 0; i < kTypes.length; ++i) {
        kTypes[i] = (String) list.elementAt(i);
        dbTypes[i] = DbKeyStore.getDbTypeFromKeyStore(kTypes[i]);
      }
    }

    return kTypes;
  }

  /**
   * Method to indicate if the input KeyDatabase type is allowed for Certificate
   * Requests. Currently no type allows them.
   * 
   * @param dbtype
   *          type to check for supported Certificate Request generation
   * 
   * @return false for every type.
   */
  static boolean isCertReqSupported(int dbtype) {
    // Types that failed the provider probe return false here without reaching the switch.
    if (!isDbTypeSupported(dbtype))
      return false;

    switch (dbtype) {
      case KeyDatabase.KEY_STORAGE_TYPE_PKCS12:
        return false;
      case KeyDatabase.KEY_STORAGE_TYPE_JKS:
        return false;
      case KeyDatabase.KEY_STORAGE_TYPE_JCEKS:
        return false;
    }
    return false;

  }

  /**
   * Method to indicate if the input KeyDatabase type is supported.
   * 
   * @param dbType
   *          type to check for supported KeyStore.
   * 
   * @return true if the dbType is supported, false if not.
   */
  static boolean isDbTypeSupported(int dbType) {
    // Fill the cache before the scan, since dbTypes is null until the first probe.
    if (dbTypes == null) {
      DbKeyStore.getSupportedKeyStoreTypes();
    }
    for (int i = 0; i < dbTypes.length; ++i) {
      if (dbTypes[i] == dbType) {
        return true;
      }
    }

    return false;
  }

  /**
   * Method to check if returned entry from the KeyStore is a default SSL entry.
   * 
   * @param ks
   *          KeyStore to check the specified alias/entry pair in.
   * @param alias
   *          the alias to check.
   * 
   * @return false for every entry.
   */
  static boolean isDefaultKeyEntry(KeyStore ks, String alias) {
    return false;
  }

  /**
   * Method to indicate if the input KeyDatabase type supports default keys.
   * Currently no type supports them.
   * 
   * @param kdbType
   *          KeyDatabase type to check to see if default keys are supported.
   * 
   * @return false for every type.
   */
  static boolean isDefaultKeySupported(int kdbType) {
    // Types that failed the provider probe return false here without reaching the switch.
    if (!isDbTypeSupported(kdbType))
      return false;

    switch (kdbType) {
      case KeyDatabase.KEY_STORAGE_TYPE_PKCS12:
        return false;
      case KeyDatabase.KEY_STORAGE_TYPE_JKS:
        return false;
      case KeyDatabase.KEY_STORAGE_TYPE_JCEKS:
        return false;
    }
    return false;
  }

  /**
   * Method to indicate if a KeyStore String is supported by DbKeyStore. In
   * cases where the KeyStore type is unknown and may not be supported, this
   * function is useful.
   * 
   * @return true if the type of KeyStore is supported, false if not.
   */
  static boolean isKeyStoreTypeSupported(String storeType) {
    // Fill the cache before the scan, since kTypes is null until the first probe. Matching is
    // exact and case-sensitive, so "jks" does not match "JKS".
    if (kTypes == null)
      DbKeyStore.getSupportedKeyStoreTypes();

    for (int i = 0; i < kTypes.length; ++i) {
      if (kTypes[i].equals(storeType)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Method to indicate if the input KeyDatabase type supports site certificates
   * for SSL entries. Currently no type supports them.
   * 
   * @param kdbType
   *          KeyDatabase type to check to see if site certificates are
   *          supported.
   * 
   * @return false for every type.
   */
  static boolean isSiteCertSupported(int kdbType) {
    // Types that failed the provider probe return false here without reaching the switch.
    if (!isDbTypeSupported(kdbType))
      return false;

    switch (kdbType) {
      case KeyDatabase.KEY_STORAGE_TYPE_PKCS12:
        return false;
      case KeyDatabase.KEY_STORAGE_TYPE_JKS:
        return false;
      case KeyDatabase.KEY_STORAGE_TYPE_JCEKS:
        return false;
    }

    return false;

  }

  /**
   * Only JKS (8) and JCEKS (9) get the built-in roots from addTrustedRootCertificates. PKCS12 (7)
   * and unknown ids do not.
   */
  static boolean needTrustedRoots(int kdbType) {
    switch (kdbType) {
      case KeyDatabase.KEY_STORAGE_TYPE_PKCS12:
        return false;
      case KeyDatabase.KEY_STORAGE_TYPE_JKS:
        return true;
      case KeyDatabase.KEY_STORAGE_TYPE_JCEKS:
        return true;
    }

    return false;
  }

  /**
   * Method to mark the entry in the KeyStore as the default key. This is not
   * supported, so it always fails.
   * 
   * @param ks
   *          KeyStore to set the current alias as the default entry in.
   * @param alias
   *          alias to set as the default key entry.
   * 
   * @throws KeyStoreException
   *           always.
   */
  static void setDefaultKeyEntry(KeyStore ks, String alias)
      throws KeyStoreException {
    // The exception has no message, so callers cannot tell this from other KeyStoreException
    // causes by its text.
    throw new KeyStoreException();
  }

  /**
   * Method to mark the default key of the output KeyStore from the input
   * KeyStore. This is not supported, so it always fails.
   * 
   * @param inKs
   *          KeyStore to perform logic on to determine the default key.
   * @param outKs
   *          KeyStore to store the result of the default key.
   * 
   * @throws KeyStoreException
   *           always.
   */
  static void setDefaultKeys(KeyStore inKs, KeyStore outKs)
      throws KeyStoreException {
    // The exception has no message, and neither KeyStore is read or changed before it is thrown.
    throw new KeyStoreException();
  }

}
