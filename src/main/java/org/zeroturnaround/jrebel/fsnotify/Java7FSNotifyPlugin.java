/*
 * Decides on construction whether to install the WatchService-based FSNotify monitor and, if so,
 * registers it with the file system monitor factory. The other Plugin methods return fixed values:
 * checkDependencies returns false and every metadata string is null.
 */
package org.zeroturnaround.jrebel.fsnotify;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.ExecUtil;

public class Java7FSNotifyPlugin implements Plugin {

  public static final String PRODUCT_PREFIX = "Java7FSNotify";

  public Java7FSNotifyPlugin() {
    if (!ConfigurationFactory.getInstance().isPluginEnabled(getId())) {
      return;
    }
    // Unless rebel.fsnotify.handlers is set to false (case ignored), a reported file handle limit
    // below 5000 skips installation with a warning.
    if (!"false".equalsIgnoreCase(ConfigurationFactory.getInstance().getProperty("rebel.fsnotify.handlers")) && ExecUtil.getFileHandlersLimit() < 5000) {
      LoggerFactory.getLogger(PRODUCT_PREFIX).warn("Skipping because of file handles limits");
      return;
    }

    try {

      // Probes for the java.nio.file watch API; on a runtime without it, the
      // ClassNotFoundException is logged at debug level and nothing is registered.
      Class.forName("java.nio.file.WatchService");
      Class.forName("java.nio.file.StandardWatchEventKinds");

      LoggerFactory.getLogger(PRODUCT_PREFIX).info("Registering Java7 file system notifications");

      FileSystemMonitorIntegrationFactory.getInstance().registerFileSystemMonitor(new FSNotify());

    } catch (ClassNotFoundException e) {
      LoggerFactory.getLogger(PRODUCT_PREFIX).debug("Init failed with: {}", e.getMessage());
    }

  }

  @Override
  public void preinit() {
  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Reports no dependencies as present; all setup happens in the constructor.
    return false;
  }

  @Override
  public String getId() {
    return "fsnotify_java7_plugin";
  }

  @Override
  public String getName() {
    return null;
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public String getAuthor() {
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }

  @Override
  public String getSupportedVersions() {
    return null;
  }

  @Override
  public String getTestedVersions() {
    return null;
  }

}
