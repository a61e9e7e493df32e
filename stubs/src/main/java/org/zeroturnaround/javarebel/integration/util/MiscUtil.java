// Stand-in for the host's SDK: small helpers.
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {
  /** Class name, @ and identity hash in hex. */
  public static String identityToString(Object o) {
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }
}
