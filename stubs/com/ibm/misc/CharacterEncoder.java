// Stand-in for the vendor runtime's com.ibm.misc.CharacterEncoder (only the members this library calls).
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;

/** Encodes bytes as printable characters. */
public abstract class CharacterEncoder {

  /** Writes buffer to out encoded, in lines that each end in a newline. */
  public abstract void encodeBuffer(byte[] buffer, OutputStream out) throws IOException;
}
