// Example that does the host's part: creates the plug-in, takes its monitor and watches the
// paths given, printing each event. "-r" before a path watches it recursively.
package example;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;

public class HostExample {
  public static void main(String[] args) throws Exception {
    Class.forName("org.zeroturnaround.jrebel.fsnotify.Java7FSNotifyPlugin").newInstance();
    List<FileSystemMonitor> monitors = FileSystemMonitorIntegrationFactory.getInstance().getFileSystemMonitors();
    if (monitors.isEmpty()) {
      System.err.println("No file system monitor was registered");
      System.exit(1);
    }
    FileSystemMonitor monitor = monitors.get(0);
    System.err.println("Using " + monitor.getSystemParamterName() + ", priority " + monitor.getPriority());
    monitor.init(Files.createTempDirectory("fsnotify").toFile());

    List<FileEventListener> listeners = new ArrayList<FileEventListener>();
    for (int i = 0; i < args.length; i++) {
      final boolean recursive = "-r".equals(args[i]);
      if (recursive) i++;
      FileEventListener listener = new FileEventListener() {
        public void onFileAdd(File file) {
          System.out.println("ADD " + file);
        }

        public void onFileChange(File file) {
          System.out.println("CHANGE " + file);
        }

        public void onFileRemove(File file) {
          System.out.println("REMOVE " + file);
        }

        public void onFileDirty(File file) {
          System.out.println("DIRTY " + file);
        }

        public boolean isRecursive() {
          return recursive;
        }
      };
      listeners.add(listener);
      if (!monitor.register(new File(args[i]), listener)) {
        System.err.println("Not registered: " + args[i]);
      }
    }

    // Runs until standard input ends.
    while (System.in.read() != -1) {
    }
    for (FileEventListener listener : listeners) {
      monitor.unregister(listener);
    }
    monitor.destroy();
  }
}
