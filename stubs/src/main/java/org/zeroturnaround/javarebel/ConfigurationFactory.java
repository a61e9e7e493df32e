// Stand-in for the host's SDK: the host's configuration, read from JVM system properties.
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  public String getProperty(String name) {
    return System.getProperty(name);
  }

  public boolean getBoolean(String name) {
    return Boolean.parseBoolean(getProperty(name));
  }

  /** A plug-in is enabled unless the property named by its id is "false". */
  public boolean isPluginEnabled(String id) {
    return !"false".equalsIgnoreCase(getProperty(id));
  }
}
