// Stand-in for the host's SDK: keeps the file system monitors that plug-ins register.
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileSystemMonitorIntegrationFactory {
  private static final FileSystemMonitorIntegrationFactory INSTANCE = new FileSystemMonitorIntegrationFactory();

  private final List<FileSystemMonitor> monitors = new CopyOnWriteArrayList<FileSystemMonitor>();

  public static FileSystemMonitorIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public void registerFileSystemMonitor(FileSystemMonitor monitor) {
    monitors.add(monitor);
  }

  /** The host's side: the monitors registered so far, oldest first. */
  public List<FileSystemMonitor> getFileSystemMonitors() {
    return new ArrayList<FileSystemMonitor>(monitors);
  }
}
