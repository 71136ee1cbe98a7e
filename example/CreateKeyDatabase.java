import com.ibm.ikeyman.basic.DNItem;
import com.ibm.ikeyman.basic.KeyDatabase;

/**
 * Creates a JKS key database with a self-signed certificate and prints its
 * type and labels. Usage: CreateKeyDatabase file password
 */
public class CreateKeyDatabase {

  public static void main(String[] args) throws Exception {
    KeyDatabase db = new KeyDatabase(KeyDatabase.KEY_STORAGE_TYPE_JKS, args[0], args[1], 0);
    db.createKeyStore();
    DNItem dn = new DNItem("example.test", "Key databases", "Example Org", "Springfield", "IL", "US");
    db.createSelfSignedCertInKeyStore(0, "example", false, 1024, dn, 365, null, true);
    db.saveKeyStore();

    System.out.println("type: " + KeyDatabase.getKeyDatabaseTypeByName(args[0], args[1])
        + " (" + KeyDatabase.getKeyStoreTypeFromDb(db.getType()) + ")");
    System.out.println("signer certificates: " + db.getCaCertLabelList());
    System.out.println("personal certificates: " + db.getMyCertLabelList());
  }
}
