// Stand-in for the host's SDK: facts about this process read through the shell.
package org.zeroturnaround.javarebel.integration.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ExecUtil {
  /** This process's open-file limit, from "ulimit -n"; "unlimited" is the largest int. */
  public static int getFileHandlersLimit() {
    try {
      Process p = new ProcessBuilder("sh", "-c", "ulimit -n").start();
      String out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
      p.waitFor();
      out = String.valueOf(out).trim();
      return "unlimited".equals(out) ? Integer.MAX_VALUE : Integer.parseInt(out);
    } catch (Exception e) {
      throw new IllegalStateException("open-file limit not read", e);
    }
  }
}
