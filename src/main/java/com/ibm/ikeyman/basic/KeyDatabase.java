/*
 * Manages one key database file through a java.security.KeyStore, keeps category label lists (all
 * labels, key entries, certificate entries, pending requests, CRLs, site certificates) in step
 * with it, and keeps pending certificate requests on disk through CertReqFile. The four-argument
 * constructor resolves the file path and creates an empty KeyStore for the database type;
 * createKeyStore or openKeyStore must then load it before any entry is read or changed. Mutating
 * methods change the in-memory store and the label lists together, and nothing reaches the file
 * until saveKeyStore or closeKeyStore runs. keyDbPwd protects the file, every key entry and the
 * encrypted private keys of pending requests, so changeKeyStoreDbPwd re-protects all three. The
 * static defaults are filled or overridden by loadInitSetting.
 */
package com.ibm.ikeyman.basic;

import com.ibm.misc.BASE64Encoder;
import com.ibm.misc.CharacterEncoder;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.x509.CertAndKeyGen;
import com.ibm.security.x509.X500Name;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class KeyDatabase implements IkeymanConstants 
{

   /**
    * Length of the array returned by getSupportedDatabaseTypes(int); entries it doesn't set stay
    * KEY_DATABASE_TYPE_UNKNOWN.
    */
   public static final int MAX_KEY_DATABASE_TYPE_INDEX = 10;

// set label and index value for key database types
   public static final int KEY_DATABASE_TYPE_UNKNOWN   =    0;

// these are cms and legacy v3 database types. 
   public static final int KEY_DATABASE_TYPE_CMS       =    1;
   public static final int KEY_DATABASE_TYPE_WEBDB     =    2;
   public static final int KEY_DATABASE_TYPE_SSLIGHT   =    3;
   public static final int KEY_DATABASE_TYPE_SSLINK    =    4;  
   public static final int KEY_DATABASE_TYPE_CDSA      =    5;  
   public static final int KEY_DATABASE_TYPE_BERKELEY  =    6;

// these are key storage types.
   public static final int KEY_STORAGE_TYPE_PKCS12     =    7;
   public static final int KEY_STORAGE_TYPE_JKS        =    8;
   public static final int KEY_STORAGE_TYPE_JCEKS      =    9;

// these are key storage data types.
   public static final int KEY_STORAGE_DATA_TYPE_BASE64      =    8;
   public static final int KEY_STORAGE_DATA_TYPE_DER         =    9;
   public static final int KEY_STORAGE_DATA_TYPE_SSLIGHT     =    10;

   /**
    * Locations stay null until loadInitSetting sets each from its setting, made a full path, or
    * else from the working directory.
    */
   public static String DEFAULT_KEYDB_LOCATION_CMS       = null;
   public static String DEFAULT_KEYDB_LOCATION_WEBDB     = null;
   public static String DEFAULT_KEYDB_LOCATION_SSLIGHT   = null;
   public static String DEFAULT_KEYDB_LOCATION_SSLINK    = null;
   public static String DEFAULT_KEYDB_LOCATION_CDSA      = null;
   public static String DEFAULT_KEYDB_LOCATION_BERKELEY  = null;
   public static String DEFAULT_JKS_FILE_LOCATION       = null;
   public static String DEFAULT_JCEKS_FILE_LOCATION     = null;
   public static String DEFAULT_PKCS12_FILE_LOCATION    = null;
   public static String DEFAULT_SSLIGHT_EXTRACT_FILE_LOCATION = null;
   public static String DEFAULT_SSLIGHT_PACKAGE_NAME = null;

   /**
    * loadInitSetting replaces each default name only when the setting passes
    * KMUtil.isValidFileName.
    */
   public static String DEFAULT_KEYDB_NAME_CMS           = "key.kdb";
   public static String DEFAULT_KEYDB_NAME_WEBDB         = "keyfile.kyr";
   public static String DEFAULT_KEYDB_NAME_SSLIGHT       = "keyring.class";
   public static String DEFAULT_SSLIGHT_EXTRACT_FILE_NAME       = "keyring.class";
   public static String DEFAULT_KEYDB_NAME_SSLINK        = "keyring.ksl";
   public static String DEFAULT_KEYDB_NAME_CDSA          = "cdsakey.kdl";
   public static String DEFAULT_KEYDB_NAME_BERKELEY      = "key.db";
   public static String DEFAULT_JKS_FILE_NAME = "key.jks"; 
   public static String DEFAULT_JCEKS_FILE_NAME = "key.jck";
   public static String DEFAULT_PKCS12_FILE_NAME = "key.p12";

   public static String DEFAULT_CERTREQ_NAME        = "certreq.arm";
   public static String DEFAULT_PRTFCERT_NAME       = "cert.str";
   public static String DEFAULT_PRTFREQ_NAME        = "certreq.str";

   public static String DEFAULT_CERTIFICATE_NAME_ARM   = "cert.arm";
   public static String DEFAULT_CERTIFICATE_NAME_BIN   = "cert.crt";
   public static String DEFAULT_CERTIFICATE_NAME_DER   = "cert.der";
   public static String DEFAULT_CERTIFICATE_NAME_PEM = "cert.pem";

   /**
    * Suffixes matched by getKeyDatabaseTypeByName(String); loadInitSetting can replace any of them
    * and does not check the new value.
    */
   public static String DEFAULT_KEYDB_NAME_EXT_CMS           = ".kdb";
   public static String DEFAULT_KEYDB_NAME_EXT_WEBDB         = ".kyr";
   public static String DEFAULT_KEYDB_NAME_EXT_SSLIGHT       = ".class";
   public static String DEFAULT_KEYDB_NAME_EXT_SSLINK        = ".ksl";
   public static String DEFAULT_KEYDB_NAME_EXT_CDSA          = ".kdl";
   public static String DEFAULT_KEYDB_NAME_EXT_BERKELEY      = ".db";
   public static String DEFAULT_JKS_FILE_NAME_EXT = ".jks";
   public static String DEFAULT_JCEKS_FILE_NAME_EXT = ".jck";
   public static String DEFAULT_PKCS12_FILE_NAME_EXT = ".p12";
   public static String DEFAULT_BASE64_FILE_NAME_EXT = ".arm";
   public static String DEFAULT_DER_FILE_NAME_EXT = ".der";
   public static String DEFAULT_PEM_FILE_NAME_EXT = ".pem";

   /**
    * Declared final, so unlike the extensions above these can't be changed by settings.
    */
   public static final String DEFAULT_KEYDB_NAME_EXT_CMS_REQUEST   = ".rdb";
   public static final String DEFAULT_KEYDB_NAME_EXT_CMS_CRL       = ".crl";
   public static final String DEFAULT_BINARY_CERT_FILE_NAME_EXT    = ".crt";
   public static final String DEFAULT_PASSWORD_STASH_FILE_NAME_EXT = ".sth";

   /**
    * PKCS#12 export options; loadInitSetting overrides each, and the iteration counts and encode
    * type are parsed from text with a fixed fallback when the text is not a number.
    */
   public static String DEFAULT_PKCS12_EXPORT_VERSION    = "3";

   public static int DEFAULT_1_BROWSER_ITERATION_COUNT   = 1;
   public static String DEFAULT_1_BROWSER_ENC_ALGORITHM  = "SHA1_RC2_40";
   public static int DEFAULT_2_IKEYMAN_ITERATION_COUNT   = 5;
   public static String DEFAULT_2_IKEYMAN_ENC_ALGORITHM  = "SHA1_3DES3";
   public static int DEFAULT_PKCS12_ENCODE_TYPE          = 2;
   public static String DEFAULT_PKCS12_GUI_POPUPS        = "1";

   /**
    * One of the KEY_DATABASE_TYPE values; DbKeyStore uses it to pick the KeyStore kind, key
    * algorithm, signature algorithm and supported features.
    */
   protected int type;
   /**
    * Holds the canonical path once a constructor or setKeyDbFileName has resolved it;
    * openKeyStore, saveKeyStore and delete read and write this path.
    */
   protected String keyDbFileName;
   /**
    * Password for loading and storing the file, for each key entry's protection and for the
    * encrypted private-key files of pending requests; it must be non-null before any store
    * operation, since each calls toCharArray on it.
    */
   protected String keyDbPwd;
   /**
    * Stored and returned as given (the constructor's days argument); no method here uses it.
    */
   protected long keyDbPwdExpireTime;
    
   /**
    * Null after the no-argument constructor, so store operations need the four-argument or copy
    * constructor; the copy constructor shares this same object between two databases.
    */
   protected KeyStore iKeyStore = null;
   /**
    * Name and parent directory of the canonical path; CertReqFile is built from this pair to find
    * the pending-request files that belong to this database.
    */
   protected String dbFileName = null;
   protected String dbDirName = null;

   /**
    * Leaf certificate of each key entry and each certificate entry, in alias order;
    * buildKeyStoreLabelList rebuilds it from scratch.
    */
   private Vector certList = new Vector();

   /**
    * Null until the first add or set; after openKeyStore it holds every alias in the store, and
    * createCertificateRequest also puts pending-request labels at its front.
    */
   protected Vector keyLabelList = null;
   /**
    * Filled by buildKeyStoreLabelList with aliases of certificate entries, and by createKeyStore
    * with the trusted roots it adds.
    */
   protected Vector caCertLabelList = null;
   /**
    * Aliases of key entries (a private key with its chain).
    */
   protected Vector myCertLabelList = null;
   protected Vector reqKeyLabelList = null; // pending certificate requests
   /**
    * No method here fills this from the store; only the add and set methods change it, and
    * buildKeyStoreLabelList leaves it as it is.
    */
   protected Vector crlLabelList = null; // for CRL
   /**
    * Reset to null by buildKeyStoreLabelList and refilled only through the add and set methods.
    */
   protected Vector siteCertLabelList = null;

   protected int currentKeyIndex;

   /**
    * Leaves the store, file name, directory and all label lists null, so setType, setKeyDbFileName
    * and a store instance are needed before this object can be used.
    */
   public KeyDatabase() {
      type = KeyDatabase.KEY_DATABASE_TYPE_UNKNOWN;
      keyDbFileName = null;
      keyDbPwd = null;
      keyDbPwdExpireTime = 0;
   }

   /**
    * Checks the type first, so an unsupported type fails before any file work; the file is neither
    * read nor created here, and the caller must next call createKeyStore for a new database or
    * openKeyStore for an existing one.
    */
   public KeyDatabase(int type, String keyDbFileName, String keyDbPwd, long days)
            throws KeyDatabaseException {
      if (!DbKeyStore.isDbTypeSupported(type)) {
         throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_INVALID_TYPE"));
      } else {

         this.type = type;
         this.keyDbFileName = keyDbFileName;
         this.keyDbPwd = keyDbPwd;
         keyDbPwdExpireTime = days;
         try {
            // getCanonicalPath resolves relative parts such as ".." and can throw IOException,
            // which is reported as an invalid database name.
            this.keyDbFileName = (new File(keyDbFileName)).getCanonicalPath();
            File fp = new File(this.keyDbFileName);
            dbFileName = fp.getName();
            dbDirName = fp.getParent();
            // Creates an empty, unloaded KeyStore of the kind DbKeyStore maps this type to; a
            // KeyStoreException here means the platform has no such kind.
            iKeyStore = DbKeyStore.createKeyStoreInstance(this.type);
         } catch (java.security.KeyStoreException e) {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_INVALID_TYPE"));
         } catch (IOException e) {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_INVALID_KEYDB_NAME"));
         }
      }
   }


   /**
    * Copies the label lists element by element into new vectors, so later label edits on one
    * object don't show in the other, but the KeyStore object itself is shared; a null source list
    * becomes an empty list here, and certList starts empty.
    */
   public KeyDatabase(KeyDatabase keyDb) {

      type = keyDb.getType();
      keyDbFileName = keyDb.getKeyDbFileName();
      keyDbPwd = keyDb.getKeyDbPwd();
      keyDbPwdExpireTime = keyDb.getKeyDbPwdExpireTime();

      this.setKeyLabelList(keyDb.getKeyLabelList());
      this.setCaCertLabelList(keyDb.getCaCertLabelList());
      this.setMyCertLabelList(keyDb.getMyCertLabelList());
      this.setReqKeyLabelList(keyDb.getReqKeyLabelList());
      this.setCrlLabelList(keyDb.getCrlLabelList()); 
      this.setSiteCertLabelList(keyDb.getSiteCertLabelList()); 

      iKeyStore = keyDb.iKeyStore;
      dbFileName = keyDb.dbFileName;
      dbDirName = keyDb.dbDirName;
   }


   //:::::::::::::::::::::::::::::::::::
   // public methods in alphabetical order
   //:::::::::::::::::::::::::::::::::::


   public 
   void addCACertificateInKeyStore(String label, String cert, boolean base64) 
      throws KeyDatabaseException {

      // check input label 
      //
      try {
         // A label already in the store is rejected with the label quoted; if the lookup itself
         // throws (as on an unloaded store), the insert is tried anyway and its own
         // KeyStoreException is reported below.
         if (iKeyStore.containsAlias(label)) {
            throw new KeyDatabaseException("\"" + label + "\" " + KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY"));
         }
      } catch (KeyStoreException kse) {
          // lookup failed: go on with the insert
      }

      try {
         // The cert argument is a path to a file holding one X.509 certificate; CertificateFactory
         // accepts DER or PEM-armored base64, so the base64 flag is not read.
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         X509Certificate x509cert;
         try (FileInputStream finStream = new FileInputStream(cert)) {
            x509cert = (X509Certificate) cf.generateCertificate(finStream);
         }

         // Changes only the in-memory store; the label goes to caCertLabelList alone, and the file
         // is written only by saveKeyStore or closeKeyStore.
         iKeyStore.setCertificateEntry(label, x509cert);
         addCaCertLabel(label);

      } catch (CertificateException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_X509"));
      } catch (IOException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_FILE_OPEN_TO_READ"));
      } catch (java.security.KeyStoreException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_ADD_DEFAULT_ROOTS"));
      }
      return;
   }


   /**
    * Null labels are ignored, the list is created on first use, and no duplicate check is made, so
    * adding an existing label lists it twice.
    */
   public void addCaCertLabel(String label) {

      if (label == null) {
         return;
      }
      if (caCertLabelList == null) {
         caCertLabelList = new Vector();
      }
      caCertLabelList.addElement(label);
   }


   /**
    * Vector.insertElementAt throws ArrayIndexOutOfBoundsException when pos is below 0 or above the
    * current size; the calls in this class pass 0 to put newest labels first.
    */
   public void addCaCertLabelAt(String label, int pos) {

      if (label == null) {
         return;
      }
      if (caCertLabelList == null) {
         caCertLabelList = new Vector();
      }
      caCertLabelList.insertElementAt(label, pos);
   }


   /**
    * Same pattern for the CRL list, which only these two methods and setCrlLabelList fill.
    */
   public void addCrlLabel(String label) {

      if (label == null) {
         return;
      }
      if (crlLabelList == null) {
         crlLabelList = new Vector();
      }
      crlLabelList.addElement(label);
   }


   public void addCrlLabelAt(String label, int pos) {

      if (label == null) {
         return;
      }
      if (crlLabelList == null) {
         crlLabelList = new Vector();
      }
      crlLabelList.insertElementAt(label, pos);
   }


   /**
    * Same pattern for the list of every label; key entries, certificate entries and new requests
    * all pass through it.
    */
   public void addKeyLabel(String label) {

      if (label == null) {
         return;
      }
      if (keyLabelList == null) {
         keyLabelList = new Vector();
      }
      keyLabelList.addElement(label);
   }


   public void addKeyLabelAt(String label, int pos) {

      if (label == null) {
         return;
      }
      if (keyLabelList == null) {
         keyLabelList = new Vector();
      }
      keyLabelList.insertElementAt(label, pos);
   }


   /**
    * Same pattern for key-entry labels.
    */
   public void addMyCertLabel(String label) {

      if (label == null) {
         return;
      }
      if (myCertLabelList == null) {
         myCertLabelList = new Vector();
      }
      myCertLabelList.addElement(label);
   }


   public void addMyCertLabelAt(String label, int pos) {

      if (label == null) {
         return;
      }
      if (myCertLabelList == null) {
         myCertLabelList = new Vector();
      }
      myCertLabelList.insertElementAt(label, pos);
   }


   /**
    * Same pattern for pending-request labels; this changes only memory, not the request file kept
    * by CertReqFile.
    */
   public void addReqKeyLabel(String label) {

      if (label == null) {
         return;
      }
      if (reqKeyLabelList == null) {
         reqKeyLabelList = new Vector();
      }
      reqKeyLabelList.addElement(label);
   }


   public void addReqKeyLabelAt(String label, int pos) {

      if (label == null) {
         return;
      }
      if (reqKeyLabelList == null) {
         reqKeyLabelList = new Vector();
      }
      reqKeyLabelList.insertElementAt(label, pos);
   }


   /**
    * Same pattern for site-certificate labels.
    */
   public void addSiteCertLabel(String label) {

      if (label == null) {
         return;
      }
      if (siteCertLabelList == null) {
         siteCertLabelList = new Vector();
      }
      siteCertLabelList.addElement(label);
   }


   public void addSiteCertLabelAt(String label, int pos) {

      if (label == null) {
         return;
      }
      if (siteCertLabelList == null) {
         siteCertLabelList = new Vector();
      }
      siteCertLabelList.insertElementAt(label, pos);
   }


    // called by openKeyStore() and receiveCertificateChain()
    //
    void buildKeyStoreLabelList() throws KeyDatabaseException {

       // Called by openKeyStore and receiveCertificateChain after the store's content changes.
       String alias;

       // Rebuilds from scratch: all, key-entry, certificate-entry, request and site lists and
       // certList are discarded, while crlLabelList keeps its labels.
       keyLabelList = new Vector();

       // initialize certList also
       certList = new Vector();

       myCertLabelList = caCertLabelList = null;
       siteCertLabelList = null; 
       reqKeyLabelList = null;

       CertReqFile certRequestFile;

       try {
          Enumeration enumeration = iKeyStore.aliases();
          while (enumeration.hasMoreElements()) {
             alias = (String) enumeration.nextElement();
             keyLabelList.addElement(alias);

             // Each alias goes into keyLabelList and then into exactly one category; for a key
             // entry only the first certificate of its chain, the entity's own, is kept in
             // certList.
             if (iKeyStore.isKeyEntry(alias)) {
                Certificate [] chain = iKeyStore.getCertificateChain(alias);
                certList.addElement(chain[0]); // we only need user cert
                addMyCertLabel(alias);
             } else if (iKeyStore.isCertificateEntry(alias)) {
                addCaCertLabel(alias);
                certList.addElement(iKeyStore.getCertificate(alias));
             } else {
                // An entry that is neither a key nor a certificate stops the rebuild.
                throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_BUILD_KEYLIST"));
             }
          }

          // pending certificate requests
          certRequestFile = new CertReqFile(dbDirName, dbFileName);
          // Pending requests live in files beside the database rather than in the store, so their
          // labels are read back from CertReqFile; they go only to reqKeyLabelList, not to
          // keyLabelList.
          String[] labels = certRequestFile.getReqKeyLabels();
          if (labels != null) {
             for (int i = 0; i < labels.length; i++) {
                addReqKeyLabel(labels[i]);
             }
          }
          return;

        } catch (Exception e) {
           e.printStackTrace();
           throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_BUILD_KEYLIST"));
        }
    }


   /**
    * Order matters: keyDbPwd must stay the old password while keys are read and request files
    * decrypted, and it changes only at the end so the final save writes the file under the new
    * one. If a step fails partway, the file on disk still has the old password, but request files
    * rewritten before the failure are already under the new password.
    */
   public void changeKeyStoreDbPwd(String newPwd, long days)
         throws KeyDatabaseException {

      try {
         // Saving first lets the re-open below read back exactly what is in memory, including
         // unsaved changes.
         saveKeyStore();
      } catch (KeyDatabaseException e) {
         throw new KeyDatabaseException (KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_SAVE"));
      }

      try {
         // re-open the saved store
         openKeyStore();

         String alias;
         Enumeration enumeration = iKeyStore.aliases();
         while (enumeration.hasMoreElements()) {
            alias = (String) enumeration.nextElement();
            // Each key entry is read with the old password and written back under the same alias
            // and chain with the new one; certificate entries carry no password and are skipped.
            if (iKeyStore.isKeyEntry(alias)) {
               Certificate [] chain = iKeyStore.getCertificateChain(alias);
               Key key = iKeyStore.getKey(alias, keyDbPwd.toCharArray());
               iKeyStore.setKeyEntry(alias, key, newPwd.toCharArray(), chain);
            }
         }

         // the private keys of pending requests are encrypted with the password too
         String[] tempPrivateKeyFileNames = new CertReqFile(dbDirName, dbFileName).getTempPrivateKeyFileNames();
         // A null list of file names means no pending requests, and the loop is skipped.
         for (int i = 0; tempPrivateKeyFileNames != null && i < tempPrivateKeyFileNames.length; i++) {
            PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(new EncryptedPrivateKeyInfo(
                  tempPrivateKeyFileNames[i], false).decrypt(keyDbPwd.toCharArray()));
            // Re-encrypted with the same HmacSHA256 and AES_256 choice that
            // createCertificateRequest uses, so receiveCertificateChain can decrypt it with
            // whatever keyDbPwd is current.
            EncryptedPrivateKeyInfo encInfo = privateKeyInfo.encrypt(newPwd.toCharArray(),
               "HmacSHA256",
               "AES_256");
            try (FileOutputStream privateKeyOutStream = new FileOutputStream(tempPrivateKeyFileNames[i])) {
               encInfo.encode(privateKeyOutStream);
            }
         }
            // Reached only after every key entry and request file has been converted.
            keyDbPwd = newPwd;
            keyDbPwdExpireTime = days;
            saveKeyStore();
            return;

      } catch (java.security.KeyStoreException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_PASSWORD_CORRUPTION"));
      } catch (NoSuchAlgorithmException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_UNDEFINED_KEY_TYPE"));
      } catch (UnrecoverableKeyException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_UNDEFINED_KEY_TYPE"));
      } catch (IOException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_IO"));
      } catch (PKCSException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTO_ENGINE"));
      }
   }


   /**
    * Only saves; the store and label lists stay loaded and usable afterwards.
    */
   public void closeKeyStore() throws KeyDatabaseException {

      saveKeyStore();
   }


   // copy ONLY key label lists, no iKeyStoreInstance

   public void copyKeyLabelLists(KeyDatabase keyDb) {

      // Leaves the store, file names and password untouched; a null list in keyDb becomes an empty
      // list here.
      this.setKeyLabelList(keyDb.getKeyLabelList());
      this.setReqKeyLabelList(keyDb.getReqKeyLabelList());
      this.setCaCertLabelList(keyDb.getCaCertLabelList());
      this.setMyCertLabelList(keyDb.getMyCertLabelList());
      this.setCrlLabelList(keyDb.getCrlLabelList());
      this.setSiteCertLabelList(keyDb.getSiteCertLabelList());
   }


   /**
    * The setters in this class always pass their own non-null list, which is cleared and refilled
    * in place; the copy is shallow, so both vectors hold the same label strings, and a null source
    * leaves the target as it is.
    */
   protected void copyVector(Vector fromVector, Vector toVector) {

      if (fromVector == null) {
         return;
      }
      if (toVector == null) {
         toVector = new Vector();
      } else {
         toVector.removeAllElements();
      }
      for (int i = 0; i < fromVector.size(); i++) {
         toVector.addElement(fromVector.elementAt(i));
      }
      return;
   }


   public void createCertificateRequest(String label, int keySize, DNItem item, String fileName, boolean proceed)
         throws KeyDatabaseException {

      // Only 512- and 1024-bit keys pass; any other size fails before a key is generated.
      if (keySize != 512 && keySize != 1024) {
         throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTO_UNSUPPORTED_KEY_SIZE"));
      }

      try {
         CertificationRequest certReq;

         // With proceed false, nothing is generated or written.
         if (!proceed) {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_UNKNOWN"));
         }

         // The DN is given as an RFC 1779 string; a malformed one raises IOException, reported
         // below as invalid DN input.
         X500Name x500Name = new X500Name(item.getRFC1779String());
         CertAndKeyGen keyGen = new CertAndKeyGen(DbKeyStore.getKeyStoreKeyType(type),
                                                  DbKeyStore.getKeyStoreSigAlg(type));
         // The key pair uses the algorithm and signature algorithm DbKeyStore assigns to this
         // database type; it is not put in the store now but only once receiveCertificateChain
         // matches the issued certificate.
         keyGen.generate(keySize);
         certReq = keyGen.getCertRequest(x500Name);

         if (fileName == null) {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_FILENAME_NULL"));
         }

         File file = new File(fileName);
         // Recording whether the file existed lets a failed write delete only a file this call
         // created, never one that was already there.
         boolean fileExisted = file.exists();
         try {
            certReq.writeBASE64(fileName);
         } catch (IOException e) {
            if (!fileExisted) {
                if (file.exists()) {
                   file.delete();
                }
            }
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_BASE64_ENCODING"));
         }

         // keep the request and its encrypted private key until the certificate is received
         CertReqFile certRequestFile;
         String tempPKCS10FileName;
         String tempPrivateKeyFileName;

         certRequestFile = new CertReqFile(dbDirName, dbFileName);
         // The pending request keeps a pair of files named for this label: a copy of the PKCS#10
         // request, used later to match the returned certificate, and the encrypted private key.
         certRequestFile.generatePairFileNames(label);
         tempPKCS10FileName = certRequestFile.getTempPKCS10FileName();
         tempPrivateKeyFileName = certRequestFile.getTempPrivateKeyFileName();

         certReq.writeBASE64(tempPKCS10FileName);

         PrivateKey privateKey = keyGen.getPrivateKey();
         PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(privateKey.getEncoded());
         // Encrypted under the current database password with HmacSHA256 and AES_256;
         // changeKeyStoreDbPwd re-encrypts these files when the password changes.
         EncryptedPrivateKeyInfo encInfo = privateKeyInfo.encrypt(keyDbPwd.toCharArray(),
            "HmacSHA256",
            "AES_256");
         try (FileOutputStream privateKeyOutStream = new FileOutputStream(tempPrivateKeyFileName)) {
            encInfo.encode(privateKeyOutStream);
         }

         // The label is recorded in the request file only after both files are written, so a
         // failure before this leaves no registered label, though one or both files may already
         // exist.
         certRequestFile.addLabel(label);
         // Added at position 0 of both lists so the newest request is listed first.
         addKeyLabelAt(label, 0);
         addReqKeyLabelAt(label, 0);
         return;

      } catch (IOException e) {
          // IOException from the DN or from writing the two request files ends here; a failure
          // writing the user's file was already reported above as a base64 error.
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_INVALID_DN_INPUT"));
      } catch (PKCSException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTO_ENGINE"));
      } catch (NoSuchAlgorithmException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTO_UNSUPPORTED_ALGORITHM"));
      } catch (InvalidKeyException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTO"));
      } catch (SignatureException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTO"));
      }
   }


    /**
     * KeyStore.load with a null stream starts an empty store; nothing is written to disk until
     * saveKeyStore.
     */
    public void createKeyStore() throws KeyDatabaseException {

       try {
          iKeyStore.load(null, keyDbPwd.toCharArray() );

          if (!needTrustedRoots()) {
             return;
          }
          // The store was empty before this call, so every alias listed afterwards is a root
          // DbKeyStore added, and each is recorded as a certificate label.
          DbKeyStore.addTrustedRootCertificates(iKeyStore);
          Enumeration enumeration = iKeyStore.aliases();
          while (enumeration.hasMoreElements()) {
             addCaCertLabel((String) enumeration.nextElement());
          }
          return;

        } catch (NoSuchAlgorithmException e) {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTO_UNSUPPORTED_ALGORITHM"));
        } catch (CertificateException e) {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_X509"));
        } catch (IOException e) {
            e.printStackTrace();
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_IO"));
        } catch (java.security.KeyStoreException e) {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_X509"));
        }
    }


   /**
    * Validity comes from expDays; the days argument is not read.
    */
   public void createSelfSignedCertInKeyStore(int days, String keyLabel, boolean defaultCert,
         int keySize, DNItem item, int expDays,
         String fileName, boolean base64) throws KeyDatabaseException {

      // Marks a failed certificate-file write, because that and a bad DN both arrive at the same
      // IOException catch and need different messages.
      boolean fileErr = false;

      // the first parameter is not used; expDays gives the validity
      if (keySize != 512 && keySize != 1024) {
         throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTO_UNSUPPORTED_KEY_SIZE"));
      }

      // check alias
      try {
         // A duplicate label is rejected; a failed lookup is ignored and the insert below reports
         // its own error.
         if (iKeyStore.containsAlias(keyLabel)) {
            throw new KeyDatabaseException("\"" + keyLabel + "\" " + KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY"));
         }
      } catch (KeyStoreException kse) {
          // lookup failed: go on with the insert
      }


      try {
         X500Name x500Name = new X500Name(item.getRFC1779String());
         CertAndKeyGen keyGen = new CertAndKeyGen(DbKeyStore.getKeyStoreKeyType(type),
                                                  DbKeyStore.getKeyStoreSigAlg(type));
         keyGen.generate(keySize);
         // Days become seconds, and the long cast comes first so large values don't overflow int:
         // 365 days give 31,536,000 seconds, while 30,000 days give 2,592,000,000, more than int's
         // 2,147,483,647.
         X509Certificate certificate = keyGen.getSelfCertificate(x500Name, (long) expDays * 24 * 60 * 60);

         X509Certificate [] chain = new X509Certificate[1];
         chain[0] = certificate;

         // A one-certificate chain, since a self-signed certificate is its own issuer; the key is
         // protected with the database password and kept in memory until saved.
         iKeyStore.setKeyEntry(keyLabel, keyGen.getPrivateKey(), keyDbPwd.toCharArray(), chain);

         // marking a default key is not implemented
         if (defaultCert) {
            if (isDefaultKeySupported()) {
            }
         }

         // With a file name, the certificate is written as PEM (base64 between BEGIN and END
         // lines) when base64 is true, else as raw DER bytes.
         if (fileName != null) {
            boolean fileExisted = true;
            File file = new File(fileName);
            try {
               fileExisted = file.exists();
               try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                  if (base64) {
                      PrintStream printStream = new PrintStream(fileOutputStream);
                      CharacterEncoder encoder = new BASE64Encoder();
                      printStream.println("-----BEGIN CERTIFICATE-----");
                      encoder.encodeBuffer(certificate.getEncoded(), printStream);
                      printStream.println("-----END CERTIFICATE-----");
                      // Closing the PrintStream closes the FileOutputStream beneath it, and the
                      // second close from try-with-resources has no effect.
                      printStream.close();
                  } else {
                      fileOutputStream.write(certificate.getEncoded());
                  }
               }
            } catch (IOException ie) {
                // A file that existed before this call is left in place even when the write
                // failed.
                if (!fileExisted) {
                    if (file.exists()) {
                        file.delete();
                    }
                }
                fileErr = true;
            }
         }

         // Labels are added even when the file write failed, because the key entry is already in
         // the store; the caller still gets a file-write error after that.
         addKeyLabelAt(keyLabel, 0);
         addMyCertLabelAt(keyLabel, 0);

         if (fileErr) {
             throw new IOException();    // reported as a file write error below
         }

      } catch (IOException e) {
         // Without fileErr set, the IOException came from the DN or key generation.
         if (fileErr) {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_FILE_WRITE"));
         } else {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_INVALID_DN_INPUT"));
         }
      } catch (NoSuchProviderException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTO"));
      } catch (NoSuchAlgorithmException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTO_UNSUPPORTED_ALGORITHM"));
      } catch (java.security.KeyStoreException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_KEY_INSERT"));
      } catch (InvalidKeyException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTO"));
      } catch (SignatureException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTO"));
      } catch (CertificateException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTO"));
      }
      return;
   }


   /**
    * Deletes the database file and, when the directory is known, the pending-request files; the
    * in-memory store and label lists are left as they are.
    */
   public void delete() throws IOException {

      File file = new File(keyDbFileName);
      // The result is discarded, but getCanonicalPath throws IOException on a path it can't
      // resolve before anything is deleted.
      file.getCanonicalPath();
      if(file.exists()) {
          file.delete();
      }

      if (dbDirName != null) {
         CertReqFile certRequestFile = new CertReqFile(dbDirName, dbFileName);
         certRequestFile.removeReqFile();
      }
      return;
   }


   /**
    * Removes the request from the request file and from reqKeyLabelList only;
    * createCertificateRequest also put the label in keyLabelList, and this leaves it there.
    */
   public void deleteCertRequest(String alias) {

      if (alias == null) {
         return;
      }
      CertReqFile certRequestFile = new CertReqFile(dbDirName, dbFileName);
      certRequestFile.removeLabel(alias);
      if (reqKeyLabelList != null && reqKeyLabelList.contains(alias)) {
         reqKeyLabelList.removeElement(alias);
      }
      return;
   }


   // pre: keyStore is already open()-ed

   public void deleteKeyInKeyStore(String alias) throws KeyDatabaseException {

      // A null alias is ignored rather than passed to the store.
      if (alias == null) {
         return;
      }

      try {
         // The store entry goes first, so a failed delete leaves every label list unchanged; the
         // change is in memory until saved.
         iKeyStore.deleteEntry(alias);
      } catch (java.security.KeyStoreException e) {
         throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_KEY_DELETE"));
      }

      if (keyLabelList != null && keyLabelList.contains(alias)) {
         keyLabelList.removeElement(alias);
      }
      // Only the first category holding the label loses it, checked as certificate, key entry,
      // then site (only when the type supports site certificates).
      if ((caCertLabelList != null) && caCertLabelList.contains(alias)) {
         caCertLabelList.removeElement(alias);
      } else if ((myCertLabelList != null) && myCertLabelList.contains(alias)) {
         myCertLabelList.removeElement(alias);
      }else if(isSiteCertSupported() && (siteCertLabelList != null) && siteCertLabelList.contains(alias)){
         siteCertLabelList.removeElement(alias);
      }
   }


   // pre: both keyStores must be open()-ed

   public void exportKeyToKeyStore(KeyDatabase toKeyDb, String keyLabel)
         throws KeyDatabaseException {

      // check existence
      //
      try {
         // The source must hold a key entry under this label; a certificate-only entry or a
         // missing label is rejected.
         if (!iKeyStore.isKeyEntry(keyLabel)) {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_KEY_GET_BY_LABEL"));
         }
      } catch (java.security.KeyStoreException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_KEY_GET_BY_LABEL"));
      }

      try {
         // A label already in the destination is rejected; a failed lookup there is ignored and
         // the insert below reports its own error.
         if (toKeyDb.iKeyStore.containsAlias(keyLabel)) {
            throw new KeyDatabaseException("\"" + keyLabel + "\" " + KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY"));
         }
      } catch (KeyStoreException e) {
            // lookup in destination failed: go on with the export
      }

      try {
         Certificate [] chain = iKeyStore.getCertificateChain(keyLabel);
         // Read with this database's password and re-protected with the destination's, so the two
         // databases may use different passwords.
         Key key = iKeyStore.getKey(keyLabel, keyDbPwd.toCharArray());
       toKeyDb.getKeyStoreInstance().setKeyEntry(
             keyLabel, key, toKeyDb.getKeyDbPwd().toCharArray(), chain);
       // The destination file is saved right away, but its label lists are not updated, and this
       // database is not changed.
       toKeyDb.closeKeyStore();
       return;
      } catch (NoSuchAlgorithmException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_UNDEFINED_KEY_TYPE"));
      } catch (UnrecoverableKeyException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_UNDEFINED_KEY_TYPE"));
      } catch (java.security.KeyStoreException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_KEY_INSERT"));
      }
   }


   public void extractCertFromKeyStore(String keyLabel, String fileName, boolean base64)
           throws KeyDatabaseException {

       // Both the label and the output file name are required.
       if ((fileName == null) || (keyLabel == null)) {
           throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_NULL_PARAMETER"));
       }

       try {
           // KeyStore.getCertificate returns the leaf certificate of a key entry or the
           // certificate of a certificate entry, and null for an unknown label.
           X509Certificate certificate = (X509Certificate) iKeyStore.getCertificate(keyLabel);
           if (certificate == null) {
               throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_KEYREC_CERTIFICATE_NULL"));
           }
           // Encoding happens before the file is opened, so an encoding failure leaves no file
           // behind.
           byte[] certBytes = certificate.getEncoded();

           File file = new File(fileName);
           // Only a file this call created is deleted on failure.
           boolean fileExisted = file.exists();
           try {
               try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                  if (base64) {
                     PrintStream printStream = new PrintStream(fileOutputStream);
                     CharacterEncoder encoder = new BASE64Encoder();
                     printStream.println("-----BEGIN CERTIFICATE-----");
                     try {
                        encoder.encodeBuffer(certBytes, printStream);
                     } catch (IOException e) {
                        printStream.close();
                        if (!fileExisted) {
                           if (file.exists()) {
                              file.delete();
                           }
                        }
                        throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_BASE64_ENCODING"));
                     }
                     printStream.println("-----END CERTIFICATE-----");
                     printStream.close();
                  } else {
                     fileOutputStream.write(certBytes);
                  }
               }
               return;   // normal return
            } catch (IOException e) {
               if (!fileExisted) {
                  if (file.exists()) {
                     file.delete();
                  }
               }
               throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_FILE_WRITE"));
            }
        } catch (java.security.KeyStoreException e) {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_X509"));
        } catch (CertificateException e) {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_X509"));
        }
    }


   // write the stored PKCS10 certificate request to a BASE64 file

   public void extractCertificateRequest(String label, String certFileName)
         throws KeyDatabaseException {

      // The request is read from the PKCS#10 copy kept for this label and rewritten as BASE64 to
      // certFileName.
      CertReqFile certRequestFile = new CertReqFile(dbDirName, dbFileName);

      if (certFileName != null) {
         File file = new File(certFileName);
         boolean fileExisted = file.exists();
         String fileName = certRequestFile.getTempPKCS10FileName(label);
         // No kept request for this label gives a null name, reported as a crypto-engine error.
         if (fileName == null) {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTO_ENGINE"));
         } else {
            try {
               CertificationRequest certReq =
                     new CertificationRequest(fileName, true);
               certReq.writeBASE64(certFileName);
            } catch (IOException e) {
               // Only a file this call created is deleted on failure.
               if (!fileExisted) {
                  if (file.exists()) {
                     file.delete();
                  }
               }
               throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_BASE64_ENCODING"));
            }
         }
      } else {
         throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_FILENAME_NULL"));
      }
      return;
   }


   /**
    * A list that was never created counts as 0.
    */
   public int getCaCertCount() {

      if (caCertLabelList == null) {
         return 0;
      } else {
         return caCertLabelList.size();
      }
   }


   public Vector getCaCertLabelList() {
      return caCertLabelList;
   }


   /**
    * Returns the path of the kept PKCS#10 file for the label, not the request itself; null when
    * none is kept.
    */
   public String getCertReqByLabel(String reqKeyLabel) {
      return (new CertReqFile(dbDirName, dbFileName))
                      .getTempPKCS10FileName(reqKeyLabel);
   }


   public int getCrlCount() {

      if (crlLabelList == null) {
         return 0;
      } else {
         return crlLabelList.size();
      }
   }


   public Vector getCrlLabelList() {
      return crlLabelList;
   }


   /**
    * These static helpers only pass their argument to DbKeyStore.
    */
   public static int getDbTypeFromKeyStore(String keyStoreType) {
      return DbKeyStore.getDbTypeFromKeyStore(keyStoreType);
   }


   public static String getDefaultKeyDbFileLocation(int dbType) {
      return DbKeyStore.getDefaultKeyDbFileLocation(dbType);
   }

   public static String getDefaultKeyDbFileName(int dbType) {
      return DbKeyStore.getDefaultKeyDbFileName(dbType);
   }


   public int getKeyCount() {

      if (keyLabelList == null) {
         return 0;
      } else {
         return keyLabelList.size();
      }
   }


   /**
    * Matches suffixes in a fixed order and stops at the first match, using the extension fields as
    * loadInitSetting left them. For example "/tmp/my.kdb" gives KEY_DATABASE_TYPE_CMS (1);
    * "key.p12" gives UNKNOWN because the storage-type extensions are not tested; "KEY.KDB" also
    * gives UNKNOWN since endsWith is case-sensitive.
    */
   public static int getKeyDatabaseTypeByName(String fileName) {
       int type = KEY_DATABASE_TYPE_UNKNOWN;

       if (fileName == null) {
            return KEY_DATABASE_TYPE_UNKNOWN;
       }

       if (fileName.endsWith(DEFAULT_KEYDB_NAME_EXT_CMS)) {
              type = KEY_DATABASE_TYPE_CMS;
       } else if (fileName.endsWith(DEFAULT_KEYDB_NAME_EXT_WEBDB)) {
                    type = KEY_DATABASE_TYPE_WEBDB;
       } else if (fileName.endsWith(DEFAULT_KEYDB_NAME_EXT_SSLIGHT)) {
                    type = KEY_DATABASE_TYPE_SSLIGHT;
       } else if (fileName.endsWith(DEFAULT_KEYDB_NAME_EXT_SSLINK)) {
                    type = KEY_DATABASE_TYPE_SSLINK;
       } else if (fileName.endsWith(DEFAULT_KEYDB_NAME_EXT_CDSA)) {
                    type = KEY_DATABASE_TYPE_CDSA;
       } else if (fileName.endsWith(DEFAULT_KEYDB_NAME_EXT_BERKELEY)) {
                    type = KEY_DATABASE_TYPE_BERKELEY;
       } else {
           // any other extension stays unknown
       }
       return type;
   }

   /**
    * The two-argument form is passed to DbKeyStore along with the password.
    */
   public static int getKeyDatabaseTypeByName(String fileName, String password) {
       return DbKeyStore.getKeyDatabaseTypeByName(fileName, password);
   }

   public static String getKeyDbFileExtensionWithType(int dbType) {
      return DbKeyStore.getKeyDbFileExtensionWithType(dbType);
   }

  public String getKeyDbFileName() {
      return keyDbFileName;
   }


   /**
    * The same type returns the current path unchanged; any other type returns the path with its
    * extension replaced by the one DbKeyStore gives for that type, while the file itself is not
    * touched.
    */
   public String getKeyDbFileNameWithType(int type) {
      if (type == this.type) {
         return keyDbFileName;
      }
      return(KMUtil.changeFileNameExtension(keyDbFileName, getKeyDbFileExtensionWithType(type)));
   }


   public String getKeyDbPwd() {
      return keyDbPwd;
   }


   public long getKeyDbPwdExpireTime() {
      return keyDbPwdExpireTime;
   }


   public Vector getKeyLabelList() {
      return keyLabelList;
   }


   /**
    * Returns the live store; entries changed through it bypass the label lists and are saved by
    * the next saveKeyStore.
    */
   public KeyStore getKeyStoreInstance() {
      return iKeyStore;
   }


   // Pre-condition: openKeyStore()-ed
   public X509Certificate getKeyStoreItemByLabel(String reqKeyLabel) {

      // Returns null both for an unknown label and when the store can't answer, for instance
      // because it was never loaded.
      try {
         return (X509Certificate) iKeyStore.getCertificate(reqKeyLabel);
      } catch (java.security.KeyStoreException e) {}
      return null;
   }

   public static String getKeyStoreTypeFromDb(int dbType) {
       return DbKeyStore.getKeyStoreTypeFromDb(dbType);
   }

   public int getMyCertCount() {

      return ((myCertLabelList == null) ? 0 : myCertLabelList.size());
   }


   public Vector getMyCertLabelList() {
      return myCertLabelList;
   }


   public int getReqKeyCount() {

      if (reqKeyLabelList == null) {
         return 0;
      } else {
         return reqKeyLabelList.size();
      }
   }


   public Vector getReqKeyLabelList() {
      return reqKeyLabelList;
   }


   public int getSiteCertCount() {
      
      return ((siteCertLabelList == null) ? 0 : siteCertLabelList.size());
   }

   public Vector getSiteCertLabelList() {
      return siteCertLabelList;
   }


   public static int[] getSupportedDatabaseTypes() {
       return DbKeyStore.getSupportedDbTypes();
   }


   public static int[] getSupportedDatabaseTypes(int type) {
      int supported[];

      // UNKNOWN asks for every supported type; any other value gets only itself back.
      if (type == KEY_DATABASE_TYPE_UNKNOWN) {
         return getSupportedDatabaseTypes();
      } else {

      // Writes a line to standard output on each call with a known type.
      System.out.println("KeyDatabase.getSupportedDatabaseTypes(" + type + ") is called...");

      // note: MAX_KEY_DATABASE_TYPE_INDEX entries allocated, but not all used now
      // rest at KEY_DATABASE_TYPE_UNKNOWN

         supported = new int [MAX_KEY_DATABASE_TYPE_INDEX];
         // A type of 1 gives {1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, so callers read entries up to the
         // first UNKNOWN.
         for (int i = 0; i < supported.length; i++) {
            supported[i] = KEY_DATABASE_TYPE_UNKNOWN;
         }
         supported[0] = type;
     }
     return supported;
    }

   public static String[] getSupportedKeyStoreTypes() {
       return DbKeyStore.getSupportedKeyStoreTypes();
   }

   public int getType() {
      return type;
   }


   /**
    * Types 7 to 9 also fall through to the unknown text.
    */
   public String getTypeName() {
      if (type == KEY_DATABASE_TYPE_CMS) {
         return "CMS key database file";
      } else if (type == KEY_DATABASE_TYPE_WEBDB) {
         return "Key ring file";
      } else if (type == KEY_DATABASE_TYPE_SSLINK) {
         return "SSLink key database file";
      } else if (type == KEY_DATABASE_TYPE_SSLIGHT) {
         return "SSLight keyrng class";
      } else if (type == KEY_DATABASE_TYPE_CDSA) {
         return "CDSA key database";
      } else if (type == KEY_DATABASE_TYPE_BERKELEY) {
         return "Berkeley-db file";
      }
      else return "Unknown key database type";
   }


  // pre: both keyStore already open()-ed

   public void importKeyFromKeyStore(KeyDatabase fromKeyDb, String[] keys, Vector keyRenameTable)
         throws KeyDatabaseException {

      // A null keys array returns before fromKeyDb is checked.
      if (keys == null) { 
         return;
      }

      if (fromKeyDb == null) {
         throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_NULL_PARAMETER"));
      }

      String keyLabel;
      KeyStore keyStore = fromKeyDb.getKeyStoreInstance();

      // Two passes, so a duplicate target label or a missing source key fails before anything is
      // inserted.
      try {
         // first pass: validate every label before anything is inserted
         for (int i = 0; i < keys.length; i++) {
            keyLabel = keys[i];  // new key name

            // Each element of keyRenameTable is a String[][] whose [0][0] is a source label and
            // [0][1] the new one; the scan doesn't stop at a match, so the last matching entry
            // wins. For keys {"a"} and a table holding {{"a","b"}}, "b" is checked here and the
            // key is stored as "b".
            if (keyRenameTable != null) {
               Enumeration enumeration = keyRenameTable.elements();
               while (enumeration.hasMoreElements()) {
                  String[][] renameTable = (String[][]) enumeration.nextElement();
                  if (keys[i].equals(renameTable[0][0])) {
                     keyLabel = renameTable[0][1];
                  }
               }
            }
            // Only the store is checked, not the other names in this same call, so two keys mapped
            // to one label pass here and the later one replaces the earlier in the second pass.
            if (iKeyStore.containsAlias(keyLabel)) {
               throw new KeyDatabaseException("\"" + keyLabel + "\" " + KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY"));
            }
               // The source must hold a key entry under its original label.
               if (keyStore.isKeyEntry(keys[i])) {
               } else {
                  throw new KeyDatabaseException(keys[i] + " " + KMSystem.getNLSErrString("GSKKM_ERR_KEY_GET_BY_LABEL"));
               }
         }

         // second pass: copy the keys
         for (int i = 0; i < keys.length; i++) {
            keyLabel = keys[i];

            if (keyRenameTable != null) {
               Enumeration enumeration = keyRenameTable.elements();
               while (enumeration.hasMoreElements()) {
                  String[][] renameTable = (String[][]) enumeration.nextElement();
                  if (keys[i].equals(renameTable[0][0])) {
                     keyLabel = renameTable[0][1];
                  }
               }
            }

            // Read with the source database's password and protected with this one's; the chain is
            // copied unchanged.
            iKeyStore.setKeyEntry(keyLabel,
                  keyStore.getKey(keys[i], fromKeyDb.keyDbPwd.toCharArray()),
                  keyDbPwd.toCharArray(),
                  keyStore.getCertificateChain(keys[i]));
            // Labels are added in memory; neither database is saved here.
            addKeyLabel(keyLabel);
            addMyCertLabel(keyLabel);
         } // for-loop to label the newly-inserted certificate
         return;

      } catch (NoSuchAlgorithmException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_UNDEFINED_KEY_TYPE"));
      } catch (UnrecoverableKeyException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_UNDEFINED_KEY_TYPE"));
      } catch (java.security.KeyStoreException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_KEY_INSERT"));
      }
   }

   public boolean isCertReqSupported() {
       return DbKeyStore.isCertReqSupported(type); 
   }

   public static boolean isDbTypeSupported(int type) {
     return DbKeyStore.isDbTypeSupported(type);
   }

   public boolean isDefaultKeyEntry(String keyLabel) {
       return DbKeyStore.isDefaultKeyEntry(iKeyStore, keyLabel);
   }

   public boolean isDefaultKeySupported() {
       return DbKeyStore.isDefaultKeySupported(type);
   }

    /**
     * These return true for every type and for every instance.
     */
    public static  boolean isKeyLabelNeeded(int dbType) {
       return true;
    }

    public static boolean isKeyStoreTypeSupported(String storeType) {
       return DbKeyStore.isKeyStoreTypeSupported(storeType);
    }

    public static  boolean isPasswordNeeded(int dbType) {
       return true;
    }

    public boolean isPasswordProtected() {
       return true;  
    }

    public boolean isPersonalCertificateSupported() {
       return true;
    }

    public boolean isSiteCertSupported() {
       return DbKeyStore.isSiteCertSupported(type);
    }

    /**
     * Only CMS databases report stash-file support.
     */
    public boolean isStashPwdSupported() {
       if (type == KEY_DATABASE_TYPE_CMS) {
          return true;
       }
       return false;
    }


   public void issueCertificate(String alias, int days,
         String certReqFile, int second, String extKeyUsg,
         String nsCertType, boolean base64) throws KeyDatabaseException {

       // Every type but CMS is rejected with the message and its key.
       if (type != KEY_DATABASE_TYPE_CMS) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_OP_NULL"), "GSKKM_ERR_CMN_KEYDB_OP_NULL");
       }
    }


   /**
    * Three kinds of setting: locations are made full paths with the working directory as fallback,
    * names are kept only if valid file names, and extensions and PKCS#12 options are taken as
    * given. It must run before defaults are read, since the locations are null until then.
    */
   public static void loadInitSetting() {

      String str = null;

      str = KMUtil.getFullPathFileName(KMSystem.getInitSetting("DEFAULT_KEYDB_LOCATION_CMS"));
      if (str != null) {
         DEFAULT_KEYDB_LOCATION_CMS = str;
      } else {            
         DEFAULT_KEYDB_LOCATION_CMS = KMSystem.getWorkingDirName();
      }

      str = KMUtil.getFullPathFileName(KMSystem.getInitSetting("DEFAULT_KEYDB_LOCATION_WEBDB"));
      if (str != null) {
         DEFAULT_KEYDB_LOCATION_WEBDB = str;
      } else {
         DEFAULT_KEYDB_LOCATION_WEBDB = KMSystem.getWorkingDirName();
      }

      str = KMUtil.getFullPathFileName(KMSystem.getInitSetting("DEFAULT_KEYDB_LOCATION_SSLIGHT"));
      if (str != null) {
         DEFAULT_KEYDB_LOCATION_SSLIGHT = str;
      } else {
         DEFAULT_KEYDB_LOCATION_SSLIGHT = KMSystem.getWorkingDirName();
      }

      str = KMUtil.getFullPathFileName(KMSystem.getInitSetting("DEFAULT_KEYDB_LOCATION_SSLINK"));
      if (str != null) {
         DEFAULT_KEYDB_LOCATION_SSLINK = str;
      } else {
         DEFAULT_KEYDB_LOCATION_SSLINK = KMSystem.getWorkingDirName();
      }

      str = KMUtil.getFullPathFileName(KMSystem.getInitSetting("DEFAULT_KEYDB_LOCATION_CDSA"));
      if (str != null) {
         DEFAULT_KEYDB_LOCATION_CDSA = str;
      } else {
         DEFAULT_KEYDB_LOCATION_CDSA = KMSystem.getWorkingDirName();
      }

      str = KMUtil.getFullPathFileName(KMSystem.getInitSetting("DEFAULT_KEYDB_LOCATION_BERKELEY"));
      if (str != null) {
         DEFAULT_KEYDB_LOCATION_BERKELEY = str;
      } else {
         DEFAULT_KEYDB_LOCATION_BERKELEY = KMSystem.getWorkingDirName();
      }

      str = KMUtil.getFullPathFileName(KMSystem.getInitSetting("DEFAULT_JKS_FILE_LOCATION"));
      if (str != null) {
         DEFAULT_JKS_FILE_LOCATION = str;
      } else {                              
         DEFAULT_JKS_FILE_LOCATION = KMSystem.getWorkingDirName();
      }
     
      str = KMUtil.getFullPathFileName(KMSystem.getInitSetting("DEFAULT_JCEKS_FILE_LOCATION"));
      if (str != null) {
         DEFAULT_JCEKS_FILE_LOCATION = str;
      } else {
         DEFAULT_JCEKS_FILE_LOCATION = KMSystem.getWorkingDirName();
      }

      str = KMUtil.getFullPathFileName(KMSystem.getInitSetting("DEFAULT_PKCS12_FILE_LOCATION"));
      if (str != null) {
         DEFAULT_PKCS12_FILE_LOCATION = str;
      } else {
         DEFAULT_PKCS12_FILE_LOCATION = KMSystem.getWorkingDirName();
      }

      str = KMUtil.getFullPathFileName(KMSystem.getInitSetting("DEFAULT_SSLIGHT_EXTRACT_FILE_LOCATION"));
      if (str != null) {
         DEFAULT_SSLIGHT_EXTRACT_FILE_LOCATION = str;
      } else {
         // Falls back to the SSLight database location, which was set above, so this step must
         // stay after that one.
         DEFAULT_SSLIGHT_EXTRACT_FILE_LOCATION = DEFAULT_KEYDB_LOCATION_SSLIGHT;
      }
      
      // Kept as given with no fallback, so it stays null when unset.
      str = KMSystem.getInitSetting("DEFAULT_SSLIGHT_PACKAGE_NAME");
      if (str != null) {
	 DEFAULT_SSLIGHT_PACKAGE_NAME = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_CMS");
      if (str != null && KMUtil.isValidFileName(str)) {
         DEFAULT_KEYDB_NAME_CMS = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_WEBDB");
      if (str != null && KMUtil.isValidFileName(str)) {
         DEFAULT_KEYDB_NAME_WEBDB = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_SSLIGHT");
      if (str != null && KMUtil.isValidFileName(str)) {
         DEFAULT_KEYDB_NAME_SSLIGHT = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_SSLIGHT_EXTRACT_FILE_NAME");
      if (str != null && KMUtil.isValidFileName(str)) {
	      DEFAULT_SSLIGHT_EXTRACT_FILE_NAME  = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_SSLINK");
      if (str != null && KMUtil.isValidFileName(str)) {
         DEFAULT_KEYDB_NAME_SSLINK = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_CDSA");
      if (str != null && KMUtil.isValidFileName(str)) {
         DEFAULT_KEYDB_NAME_CDSA = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_BERKELEY");
      if (str != null && KMUtil.isValidFileName(str)) {
         DEFAULT_KEYDB_NAME_BERKELEY = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_JKS_FILE_NAME");
      if (str != null && KMUtil.isValidFileName(str)) {                   
         DEFAULT_JKS_FILE_NAME = str;            
      }

      str = KMSystem.getInitSetting("DEFAULT_JCEKS_FILE_NAME");
      if (str != null && KMUtil.isValidFileName(str)) {                   
         DEFAULT_JCEKS_FILE_NAME = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_PKCS12_FILE_NAME");
      if (str != null && KMUtil.isValidFileName(str)) {
         DEFAULT_PKCS12_FILE_NAME = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_CERTREQ_NAME");
      if (str != null && KMUtil.isValidFileName(str)) {
         DEFAULT_CERTREQ_NAME = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_CERTIFICATE_NAME_ARM");
      if (str != null && KMUtil.isValidFileName(str)) {
         DEFAULT_CERTIFICATE_NAME_ARM = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_CERTIFICATE_NAME_DER");
      if (str != null && KMUtil.isValidFileName(str)) {
         DEFAULT_CERTIFICATE_NAME_DER = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_CERTIFICATE_NAME_PEM");
      if (str != null && KMUtil.isValidFileName(str)) {
         DEFAULT_CERTIFICATE_NAME_PEM = str;
      }

      // Extensions are not validated, and they drive getKeyDatabaseTypeByName.
      str = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_EXT_CMS");
      if (str != null) {
         DEFAULT_KEYDB_NAME_EXT_CMS = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_EXT_WEBDB");
      if (str != null) {
         DEFAULT_KEYDB_NAME_EXT_WEBDB = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_EXT_SSLIGHT");
      if (str != null) {
         DEFAULT_KEYDB_NAME_EXT_SSLIGHT = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_EXT_SSLINK");
      if (str != null) {
         DEFAULT_KEYDB_NAME_EXT_SSLINK = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_EXT_CDSA");
      if (str != null) {
         DEFAULT_KEYDB_NAME_EXT_CDSA = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_KEYDB_NAME_EXT_BERKELEY");
      if (str != null) {
         DEFAULT_KEYDB_NAME_EXT_BERKELEY = str;
      }

      str = KMSystem.getInitSetting("DEFAULT_JKS_FILE_NAME_EXT");
      if (str != null) {                   
         DEFAULT_JKS_FILE_NAME_EXT = str;            
      }

      str = KMSystem.getInitSetting("DEFAULT_JCEKS_FILE_NAME_EXT");
      if (str != null) {                   
         DEFAULT_JCEKS_FILE_NAME_EXT = str;            
      }

      str = KMSystem.getInitSetting("DEFAULT_PKCS12_FILE_NAME_EXT");
      if (str != null) {                   
         DEFAULT_PKCS12_FILE_NAME_EXT = str;            
      }

      str = KMSystem.getInitSetting("DEFAULT_BASE64_FILE_NAME_EXT");
      if (str != null) {                   
         DEFAULT_BASE64_FILE_NAME_EXT = str;            
      }

      str = KMSystem.getInitSetting("DEFAULT_DER_FILE_NAME_EXT");
      if (str != null) {                   
         DEFAULT_DER_FILE_NAME_EXT = str;            
      }

      str = KMSystem.getInitSetting("DEFAULT_PEM_FILE_NAME_EXT");
      if (str != null) {                   
         DEFAULT_PEM_FILE_NAME_EXT = str;            
      }

      // pkcs12 related iKeyman GUI popups
      str = KMSystem.getInitSetting("DEFAULT_PKCS12_GUI_POPUPS");
      if (str != null) {
         DEFAULT_PKCS12_GUI_POPUPS = str;                
      }
      
      str = KMSystem.getInitSetting("DEFAULT_PKCS12_EXPORT_VERSION");
      if (str != null) {
         DEFAULT_PKCS12_EXPORT_VERSION = str;
      }

      // The text must parse as an int: "10" gives 10, "abc" falls back to 1, and negative numbers
      // are kept.
      str = KMSystem.getInitSetting("DEFAULT_1_BROWSER_ITERATION_COUNT");
      if (str != null) {
         try {
            DEFAULT_1_BROWSER_ITERATION_COUNT = Integer.parseInt(str);
         } catch (NumberFormatException nfe) {
            // fall back to the default value
            DEFAULT_1_BROWSER_ITERATION_COUNT = 1;
         }
      }
      
      str = KMSystem.getInitSetting("DEFAULT_1_BROWSER_ENC_ALGORITHM");
      if (str != null) {
         DEFAULT_1_BROWSER_ENC_ALGORITHM = str;
      }
      
      str = KMSystem.getInitSetting("DEFAULT_2_IKEYMAN_ITERATION_COUNT");
      if (str != null) {
         try {
            DEFAULT_2_IKEYMAN_ITERATION_COUNT = Integer.parseInt(str);
         } catch (NumberFormatException nfe) {
            // fall back to the default value
            DEFAULT_2_IKEYMAN_ITERATION_COUNT = 5;
         }
      }

      str = KMSystem.getInitSetting("DEFAULT_2_IKEYMAN_ENC_ALGORITHM");
      if (str != null) {
         DEFAULT_2_IKEYMAN_ENC_ALGORITHM = str;
      }

     str = KMSystem.getInitSetting("DEFAULT_PKCS12_ENCODE_TYPE");
     if (str != null) {
         try {
            DEFAULT_PKCS12_ENCODE_TYPE = Integer.parseInt(str);
         } catch (NumberFormatException nfe) {
            // An unparsable value sets 1, not the initial value of 2.
            DEFAULT_PKCS12_ENCODE_TYPE = 1;
         }
      }
    }


   public boolean needTrustedRoots()
   {
        return DbKeyStore.needTrustedRoots(type);
    }



    public void openKeyStore() throws KeyDatabaseException {

      try {
         // A wrong password makes KeyStore.load throw IOException, reported below as an I/O error;
         // the stream is closed before the label lists are built.
         try (FileInputStream finStream = new FileInputStream(keyDbFileName)) {
            iKeyStore.load(finStream, keyDbPwd.toCharArray());
         }
         buildKeyStoreLabelList();

      } catch (IOException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_IO"));
      } catch (CertificateException e) {
          e.printStackTrace();
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_X509"));
      } catch (KeyDatabaseException e) {
          e.printStackTrace();
          throw e;
      } catch (Exception e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_OPEN"));
      }
   }


   public String paramString() {

      // Object's toString (class name and hash), followed by the type name, path and label list.
      return (super.toString()
             + ", type="
             + getTypeName()
             + ", keyDbFileName="
             + keyDbFileName
             + ", keyLabelList="
             + keyLabelList);
   }


   /**
    * Fills this database from oldKeyDb, which must already be loaded and may be of another type:
    * this store is emptied, each key entry is re-protected with this password, certificate entries
    * are copied, and the result is saved. The label lists of this object are not rebuilt here.
    */
   public void reCreateKeyStore(KeyDatabase oldKeyDb) throws KeyDatabaseException {

      String alias;

      try {
         iKeyStore.load(null, keyDbPwd.toCharArray() );
         KeyStore oldKeyStore = oldKeyDb.iKeyStore;
         Enumeration enumeration = oldKeyStore.aliases();
         while (enumeration.hasMoreElements()) {
            alias = (String) enumeration.nextElement();
            if (oldKeyStore.isKeyEntry(alias)) {
                Key key = oldKeyStore.getKey(alias, oldKeyDb.keyDbPwd.toCharArray());
                Certificate [] chain = oldKeyStore.getCertificateChain(alias);
                iKeyStore.setKeyEntry(alias, key, keyDbPwd.toCharArray(), chain);
            } else if (oldKeyStore.isCertificateEntry(alias)) {
               iKeyStore.setCertificateEntry(alias, oldKeyStore.getCertificate(alias));
            } else if (!DbKeyStore.checkAlias(alias, oldKeyStore, iKeyStore)) {
                throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_LABEL_LIST_CORRUPT"));
            }
         }
         if (isDefaultKeySupported() && DbKeyStore.isDefaultKeySupported(oldKeyDb.type)) {
         }

         // The copy goes to this database's own file under its own password.
         saveKeyStore();

      } catch (NoSuchAlgorithmException e) {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_UNDEFINED_KEY_TYPE"));
      } catch (CertificateException e) {
         throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_X509"));
      } catch (IOException e) {
            e.printStackTrace();
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_IO"));
      } catch (UnrecoverableKeyException e) {
         throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_UNDEFINED_KEY_TYPE"));
      } catch (java.security.KeyStoreException e) {
         throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_X509"));
      }
   }


   /**
    * Reads every certificate in the file as the issued chain, finds the pending request whose
    * public key matches the first one, and stores that request's private key with the whole chain
    * as a key entry. The change is in memory until the store is saved.
    */
   public void receiveCertificateChain(String fileName, boolean addDefaultRoots, boolean base64) throws KeyDatabaseException {

      // the two boolean parameters are not used

      Collection collection;

      if (fileName == null) {
         throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_NULL_PARAMETER"));
      }
      try {
         CertificateFactory cf = CertificateFactory.getInstance("X509");

         try (FileInputStream finStream = new FileInputStream(fileName)) {
            collection = cf.generateCertificates(finStream);
         }

         // The certificates keep the order the factory returned them in, so the first one must be
         // the entity's own certificate.
         X509Certificate [] certs = new X509Certificate[collection.size()];
         int index = 0;
         for (Iterator i = collection.iterator(); i.hasNext(); ) {
             certs[index++] = (X509Certificate) i.next();
         }

         // find the pending request with the received public key
         // and its matching private key

      if (certs.length > 0 && certs[0] != null) {
         PublicKey newPublicKey = certs[0].getPublicKey();
         CertReqFile certRequestFile;
         certRequestFile = new CertReqFile(dbDirName, dbFileName);
         String[] tempPKCS10FileNames = certRequestFile.getTempPKCS10FileNames();
         String[] tempPrivateKeyFileNames = certRequestFile.getTempPrivateKeyFileNames();
         String[] keyLabels = certRequestFile.getReqKeyLabels();

         // With no kept requests there is nothing the certificate could answer.
         if (tempPKCS10FileNames == null) { // no pending certificate requests
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_REQKEY_FOR_CERT_NULL"));
         }

         int i;
         // The request files, private-key files and labels are parallel arrays from CertReqFile,
         // read by the same index. With three pending requests and a match at index 1, the loop
         // breaks with i = 1 and that request's key and label are used.
         for (i = 0; i < tempPKCS10FileNames.length; i++) {
            if (newPublicKey.equals(new CertificationRequest(tempPKCS10FileNames[i], true)
                        .getCertRequestInfo().getSubjectPublicKeyInfo())) {
               EncryptedPrivateKeyInfo encodedInfo =
                  new EncryptedPrivateKeyInfo(tempPrivateKeyFileNames[i], false);
               // The private key is decrypted with the current database password, so request files
               // must be under the same password as the store.
               byte[] decodedPrivateKey = encodedInfo.decrypt(keyDbPwd.toCharArray());
               PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(decodedPrivateKey);
               iKeyStore.setKeyEntry(keyLabels[i], 
                                  privateKeyInfo, 
                                  keyDbPwd.toCharArray(),
                                  certs); // update Java keyStore
               break;
            }
         }
         // i equals the length only when the loop ran out without a match.
         if (i == tempPKCS10FileNames.length) {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_REQKEY_FOR_CERT_NULL"));
         }
         certList.addElement(certs[0]); // update local certificate list
         // Removing the request before the rebuild keeps its label out of the new reqKeyLabelList,
         // while the new key entry appears among the key-entry labels.
         certRequestFile.removeLabelAt(i); // update REQ.label file
         buildKeyStoreLabelList();
      } else {
          // An empty file, with no certificate, is rejected as invalid input.
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_INVALID_INPUT"));
      }

      } catch (CertificateException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_X509"));
      } catch (IOException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_ASN"));
      } catch (PKCSException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CRYPTO_ENGINE"));
      } catch (InvalidKeyException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_UNDEFINED_KEY_TYPE"));
      } catch (java.security.KeyStoreException e) {
          throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_KEY_INSERT"));
      }
   }


    public void saveKeyStore() throws KeyDatabaseException {

       try {
          // FileOutputStream truncates the file when it opens, so a failure inside store leaves
          // the file empty or partly written.
          try (FileOutputStream foutStream = new FileOutputStream(keyDbFileName)) {
             iKeyStore.store(foutStream, keyDbPwd.toCharArray() );
          }
          return;

        } catch (IOException e) {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_IO"));
        } catch (CertificateException e) {
            e.printStackTrace();
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_X509"));
        } catch (NoSuchAlgorithmException e) {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_UNDEFINED_KEY_TYPE"));
        } catch (java.security.KeyStoreException e) {
            throw new KeyDatabaseException(KMSystem.getNLSErrString("GSKKM_ERR_X509"));
        }
    }


   /**
    * The list is cleared (or created), then filled from labels; null labels leaves it empty, not
    * null. Passing this list's own getter result clears it before copying, so it ends empty. The
    * same holds for the other list setters below.
    */
   public void setCaCertLabelList(Vector labels) {

      if (caCertLabelList == null) {
         caCertLabelList = new Vector();
      } else {
         caCertLabelList.removeAllElements();
      }
      copyVector(labels, caCertLabelList);
   }


   public void setCrlLabelList(Vector labels) {

      if (crlLabelList == null) {
         crlLabelList = new Vector();
      } else {
         crlLabelList.removeAllElements();
      }
      copyVector(labels, crlLabelList);
   }


   public void setDefaultKeyEntry(String keyLabel) throws KeyDatabaseException {
   }


   /**
    * The path is resolved to a canonical one; if that throws, the raw name is kept and dbFileName
    * and dbDirName keep their previous values. The store and type are unchanged.
    */
   public void setKeyDbFileName(String fileName) {

      this.keyDbFileName = fileName;

      try {
         this.keyDbFileName = (new File(this.keyDbFileName)).getCanonicalPath();
         File fp = new File(this.keyDbFileName);
         dbFileName = fp.getName();
         dbDirName = fp.getParent();
      } catch (IOException e) {
      }
   }


   /**
    * Affects later loads, saves and key protection only; entries already protected keep the old
    * password unless changeKeyStoreDbPwd converts them.
    */
   public void setKeyDbPwd(String keyDbPwd) {
      this.keyDbPwd = keyDbPwd;
   }


   public void setKeyDbPwdExpireTime(long expireTime) {
      keyDbPwdExpireTime = expireTime;
   }


   public void setKeyLabelList(Vector labels) {

      if (keyLabelList == null) {
         keyLabelList = new Vector();
      } else {
         keyLabelList.removeAllElements();
      }
      copyVector(labels, keyLabelList);
   }


   public void setMyCertLabelList(Vector labels) {

      if (myCertLabelList == null) {
         myCertLabelList = new Vector();
      } else {
         myCertLabelList.removeAllElements();
      }
      copyVector(labels, myCertLabelList);
   }


   public void setReqKeyLabelList(Vector labels) {

      if (reqKeyLabelList == null) {
         reqKeyLabelList = new Vector();
      } else {
         reqKeyLabelList.removeAllElements();
      }
      copyVector(labels, reqKeyLabelList);
   }


   public void setSiteCertLabelList(Vector labels) {

      if (siteCertLabelList == null) {
         siteCertLabelList = new Vector();
      } else {
         siteCertLabelList.removeAllElements();
      }
      copyVector(labels, siteCertLabelList);
   }


   /**
    * Only the field changes; the KeyStore created by the constructor keeps its kind.
    */
   public void setType(int type) {
      this.type = type;
   }


   /**
    * Same text as paramString.
    */
   public String toString() {
      return paramString();
   }
}
