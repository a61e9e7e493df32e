// Stand-in for the host's SDK: passes on only the events for files of one name.
package org.zeroturnaround.javarebel.support;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventListener;

public class FileNameAwareListener implements FileEventListener {
  private final FileEventListener listener;
  private final String name;

  public FileNameAwareListener(FileEventListener listener, String name) {
    this.listener = listener;
    this.name = name;
  }

  public FileEventListener getListener() {
    return listener;
  }

  private boolean accepts(File file) {
    return file != null && name.equals(file.getName());
  }

  @Override
  public void onFileAdd(File file) {
    if (accepts(file)) listener.onFileAdd(file);
  }

  @Override
  public void onFileChange(File file) {
    if (accepts(file)) listener.onFileChange(file);
  }

  @Override
  public void onFileRemove(File file) {
    if (accepts(file)) listener.onFileRemove(file);
  }

  /** A null file means: recheck everything, so it is passed on. */
  @Override
  public void onFileDirty(File file) {
    if (file == null || accepts(file)) listener.onFileDirty(file);
  }

  @Override
  public boolean isRecursive() {
    return false;
  }
}
