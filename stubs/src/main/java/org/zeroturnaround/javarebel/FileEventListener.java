// Stand-in for the host's SDK: what a file system monitor tells of changed files.
package org.zeroturnaround.javarebel;

import java.io.File;

public interface FileEventListener {
  void onFileAdd(File file);

  void onFileChange(File file);

  void onFileRemove(File file);

  /** A null file means: recheck everything. */
  void onFileDirty(File file);

  boolean isRecursive();
}
