// Stand-in for the vendor runtime's com.ibm.misc.BASE64Encoder (only the members this library calls).
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 in lines of 64 characters, as PEM files hold it. */
public class BASE64Encoder extends CharacterEncoder {

  public void encodeBuffer(byte[] buffer, OutputStream out) throws IOException {
    String text = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(buffer);
    out.write((text + "\n").getBytes(StandardCharsets.US_ASCII));
  }
}
