// Stand-in for the vendor runtime's security provider: it serves only the "PKCS12KS" key store type.
package com.ibm.security.provider;

import java.security.Provider;

/**
 * Registers KeyStore "PKCS12KS" backed by the JDK's strict PKCS#12 key store, which loads PKCS#12
 * files only (the JDK's "PKCS12" type also loads JKS files).
 */
public final class PKCS12KSProvider extends Provider {

  public PKCS12KSProvider() {
    super("PKCS12KS", "1.0", "Stand-in provider for the PKCS12KS key store type");
    put("KeyStore.PKCS12KS", "sun.security.pkcs12.PKCS12KeyStore");
  }
}
