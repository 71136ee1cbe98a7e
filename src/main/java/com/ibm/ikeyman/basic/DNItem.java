package com.ibm.ikeyman.basic;

/**
 * The distinguished name of a new certificate or certificate request.
 */
public class DNItem {

  private final String[] values;

  /** Attribute keywords, in the order of the values. */
  private static final String[] KEYWORDS = {"CN", "OU", "O", "L", "ST", "C"};

  /**
   * Each part may be null or empty to leave it out.
   */
  public DNItem(String commonName, String organizationalUnit, String organization,
      String locality, String state, String country) {
    values = new String[] {commonName, organizationalUnit, organization, locality, state, country};
  }

  /**
   * @return the non-empty parts as "CN=..., OU=..., O=..., L=..., ST=..., C=...",
   *         a value holding a comma in quotes.
   */
  public String getRFC1779String() {
    StringBuffer dn = new StringBuffer();
    for (int i = 0; i < values.length; i++) {
      if (values[i] == null || values[i].length() == 0) {
        continue;
      }
      if (dn.length() > 0) {
        dn.append(", ");
      }
      dn.append(KEYWORDS[i]).append('=');
      if (values[i].indexOf(',') >= 0) {
        dn.append('"').append(values[i]).append('"');
      } else {
        dn.append(values[i]);
      }
    }
    return dn.toString();
  }
}
