// Stand-in for the host's SDK: a logger that writes one line a message on standard error.
package org.zeroturnaround.javarebel;

public class Logger {
  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public boolean isInfoEnabled() {
    return true;
  }

  public void trace(String message, Object... args) {
    log("TRACE", message, args);
  }

  public void debug(String message, Object... args) {
    log("DEBUG", message, args);
  }

  public void info(String message, Object... args) {
    log("INFO", message, args);
  }

  public void warn(String message, Object... args) {
    log("WARN", message, args);
  }

  public void error(String message, Throwable t) {
    log("ERROR", message);
    t.printStackTrace();
  }

  /** Fills each {} from the arguments in order. */
  private void log(String level, String message, Object... args) {
    StringBuilder line = new StringBuilder(level).append(' ').append(name).append(": ");
    String rest = String.valueOf(message);
    for (Object arg : args) {
      int at = rest.indexOf("{}");
      if (at < 0) break;
      line.append(rest, 0, at).append(arg);
      rest = rest.substring(at + 2);
    }
    System.err.println(line.append(rest));
  }
}
