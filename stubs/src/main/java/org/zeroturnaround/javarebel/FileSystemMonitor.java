// Stand-in for the host's SDK: a file system monitor that a plug-in offers to the host.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.IOException;

public interface FileSystemMonitor {
  int getPriority();

  String getSystemParamterName();

  void init(File tempDir) throws IOException;

  void destroy();

  boolean register(File root, FileEventListener listener);

  boolean unregister(FileEventListener listener);

  void delayRegisteringListeners();

  boolean registerDelaydListeners();

  void debuggerDetached();
}
