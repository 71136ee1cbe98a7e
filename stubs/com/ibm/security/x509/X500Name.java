// Stand-in for the vendor runtime's com.ibm.security.x509.X500Name (only the members this library calls).
package com.ibm.security.x509;

import java.io.IOException;
import javax.security.auth.x500.X500Principal;

/** An X.500 distinguished name. */
public class X500Name {

  final X500Principal principal;

  /** Parses an RFC 1779 or RFC 2253 name; throws IOException when it does not parse. */
  public X500Name(String dn) throws IOException {
    try {
      principal = new X500Principal(dn);
    } catch (IllegalArgumentException e) {
      throw new IOException(e.getMessage(), e);
    }
  }
}
