/*
 * Watches directories with the platform's default java.nio WatchService and turns its events into
 * add, change, remove and dirty calls on registered listeners. The public register and unregister
 * methods fill a map from each watched directory to its listeners. A daemon thread started by init
 * loops in processEvents, taking one signalled key at a time and dispatching its events. When a
 * watched directory's key stops being valid, registerRestore records the chain of missing
 * directories in the rebuild map and watches the nearest existing ancestor. registerChildren
 * re-creates the watches as those directories come back, and the public methods and the event
 * thread share the object's monitor for map changes and key resets.
 */
package org.zeroturnaround.jrebel.fsnotify;

import static java.nio.file.FileVisitResult.CONTINUE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.WatchEvent;
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.support.FileNameAwareListener;

public class FSNotify implements FileSystemMonitor {
  private static Logger log = LoggerFactory.getLogger("Java7FSNotify");

  /**
   * Read once when the class loads; the detailed key and rebuild-link messages are logged only
   * when info level is on and the rebel.log.fsnotify setting is true.
   */
  private static final boolean isFsnotifyLoggingEnabled = log.isInfoEnabled() &&
      ConfigurationFactory.getInstance().getBoolean("rebel.log.fsnotify");

  /**
   * Maps each directory with a live watch key to a copy-on-write set of listeners, including
   * FileNameAwareListener wrappers for single-file registrations; a directory present here has its
   * key reset after each batch of events.
   */
  private final Map<Path, Set<FileEventListener>> pathListeners = Collections.synchronizedMap(new HashMap<Path, Set<FileEventListener>>());
  /**
   * Holds pending links from an existing directory to missing child directories that lead down to
   * a lost watched directory; a directory present here also keeps its key, even with no listeners.
   */
  private final Map<Path, Set<Path>> rebuild = Collections.synchronizedMap(new HashMap<Path, Set<Path>>());
  /**
   * Holds listeners registered recursively, so directories created later under their roots are
   * registered for them as well.
   */
  private final Set<FileEventListener> recursiveListeners = Collections.synchronizedSet(new HashSet<FileEventListener>());

  /**
   * Set by init; null before init and after destroy.
   */
  private WatchService watcher = null;

  /**
   * Holds the event thread; processEvents stops once this is null, which destroy and the thread's
   * own exit paths set.
   */
  private Thread instance;

  @Override
  public int getPriority() {
    return 50;
  }

  @Override
  public String getSystemParamterName() {
    return "rebel.fsnotify.java7";
  }

  @Override
  public void init(File tempDir) throws IOException {
    // If the default file system offers only the polling implementation, recognised by its class
    // name, the watcher is closed again and the caller gets an IllegalStateException.
    watcher = FileSystems.getDefault().newWatchService();
    if (watcher.getClass().getName().contains("PollingWatchService")) {
      watcher.close();
      watcher = null;
      // not using PollingWatchService
      throw new IllegalStateException("not using polling watch service");
    }
    // Runs as a daemon thread, so it never keeps the JVM alive, at a priority one below the
    // maximum (10 - 1 = 9).
    instance = new Thread() {
      @Override
      public void run() {
        try {
          processEvents();
        } catch (ClosedWatchServiceException x) {
          log.info("No watch, server should be shutting down");
          instance = null;
        }
      }
    };
    instance.setName("Java7FSNotify");
    instance.setDaemon(true);
    instance.setPriority(Thread.MAX_PRIORITY - 1);
    instance.start();
  }

  private void processEvents() {
    for (;;) {
      // destroy both interrupts the thread and nulls instance, and either one ends the loop before
      // the next blocking take.
      if (Thread.currentThread().isInterrupted() || instance == null) {
        break;
      }
      // wait for key to be signaled
      WatchKey key;
      try {
        // Blocks until a key is signalled; closing the watcher in destroy ends the wait with
        // ClosedWatchServiceException, and an interrupt ends it with InterruptedException.
        key = watcher.take();
      } catch (ClosedWatchServiceException x) {
        log.info("No watch, server should be shutting down");
        instance = null;
        return;
      } catch (InterruptedException x) {
        instance = null;
        return;
      }

      Path dir = (Path) key.watchable();
      // Null when the directory is watched only as part of a rebuild chain.
      Set<FileEventListener> listeners = pathListeners.get(dir);
      if (isFsnotifyLoggingEnabled) {
        log.info("Got event on: " + dir + " (" + MiscUtil.identityToString(key) + "), restore = " + (listeners == null));
      }

      for (WatchEvent<?> event : key.pollEvents()) {
        Kind<?> kind = event.kind();
        // Events were dropped, so each listener gets onFileDirty(null) instead of per-file calls;
        // listeners may be null, hence the empty-set fallback.
        if (kind == OVERFLOW) {
          for (FileEventListener l : listeners != null ? listeners : Collections.<FileEventListener>emptySet()) {
            l.onFileDirty(null);
          }
          // A pending child's create may be among the lost events.
          registerChildren(dir);
          continue;
        }

        WatchEvent<Path> ev = cast(event);
        Path name = ev.context();
        Path child = dir.resolve(name);
        // With NOFOLLOW_LINKS a symbolic link to a directory counts as a file and is never walked;
        // for a delete the entry is already gone, so this is false.
        boolean isDirectory = Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS);
        if (log.isInfoEnabled()) {
          log.info("Event " + event.kind().name() + " on " + child + " " + isDirectory);
        }

        // A missing directory on a rebuild chain has come back, so the watches below it are
        // re-created.
        if (kind == ENTRY_CREATE && isDirectory && rebuild.get(dir) != null &&
            rebuild.get(dir).contains(child)) {
          registerChildren(dir);
        }
        // Rebuild-only keys have no listeners, so they go on to their next event here.
        if (listeners == null) continue;

        File file = child.toFile().getAbsoluteFile();
        // For a new directory under a recursive root, only the recursive listeners among this
        // directory's listeners are registered on every directory of the new subtree, the new
        // directory included; afterwards every listener gets onFileAdd.
        if (kind == ENTRY_CREATE && isDirectory && !Collections.disjoint(recursiveListeners, listeners)) {

          final Set<FileEventListener> filtered = new HashSet<FileEventListener>(listeners);
          filtered.retainAll(recursiveListeners);

          log.info("Register recursive path '{}' for all {} listeners", child, filtered.size());
          try {

            // Uses the same monitor as the public register and unregister, so these map changes do
            // not interleave with theirs.
            synchronized (this) {
              Files.walkFileTree(child, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                  for (FileEventListener l : filtered) {
                    register(dir, l);
                  }

                  return CONTINUE;
                }
              });
            }

          } catch (IOException e) {
            // A failed walk is only logged, and the listeners still receive onFileAdd for the
            // directory.
            log.error("Parent watchkey failed for " + child, e);
          }

          for (FileEventListener l : listeners) {
            l.onFileAdd(file);
          }
        } else if (kind == ENTRY_CREATE) {
          for (FileEventListener l : listeners) {
            l.onFileAdd(file);
          }
        } else if (kind == ENTRY_MODIFY) {
          for (FileEventListener l : listeners) {
            l.onFileChange(file);
          }
        } else if (kind == ENTRY_DELETE) {
          for (FileEventListener l : listeners) {
            l.onFileRemove(file);
          }
        }
      }

      // IMPORTANT: The key must be reset after processed
      // Same lock as register, so a listener added for this directory meanwhile keeps its key.
      synchronized (this) {
        // When neither listeners nor rebuild links remain, for example after unregister removed
        // the last listener, the key is dropped instead of reset.
        if (!rebuild.containsKey(dir) && !pathListeners.containsKey(dir)) {
          if (log.isInfoEnabled()) {
            log.info("Canceling key " + MiscUtil.identityToString(key) + " for path " + dir);
          }
          key.cancel();
        } else {
          // reset returns false once the key is no longer valid, as when the directory was
          // deleted, and registerRestore then takes over.
          if (!key.reset()) {
            registerRestore(dir);
          }
        }
      }
    }

    log.info("FSNotify should be closed");
    instance = null;
  }

  /**
   * Starts at a directory whose key is invalid and walks up while each path is missing, adding the
   * child to rebuild[parent] at each level. For example, if /a/b/c is watched and /a/b is deleted,
   * it records /a/b -> /a/b/c and /a -> /a/b, then watches /a. It stops without registering when
   * the parent already has another pending child or has listeners. If the starting directory still
   * exists, it is simply registered again.
   */
  private void registerRestore(Path child) {

    Set<Path> subDirs;
    Path parent = child.getParent();
    // walk up to the nearest existing ancestor, remembering the links to rebuild
    while (!child.toFile().exists()) {
      if (parent == null) {
        log.info("The parent for {} is null", child);
        return;
      }
      subDirs = rebuild.get(parent);
      if (subDirs == null) {
        rebuild.put(parent, Collections.synchronizedSet(new HashSet<Path>()));
        subDirs = rebuild.get(parent);
      }
      subDirs.add(child);
      if (isFsnotifyLoggingEnabled) {
        log.info("Add path rebuild link: " + parent + " -> " + child);
      }

      if (subDirs.size() > 1) return;
      if (pathListeners.containsKey(parent)) return;

      child = parent;
      parent = child.getParent();
    }

    try {
      WatchKey key = child.register(watcher, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
      if (isFsnotifyLoggingEnabled) {
        log.info("Parent watchkey for " + child + " (" + MiscUtil.identityToString(key) + ")");
      }
    } catch (IOException e) {
      // Deleted since the check above, so the chain goes on from its own parent.
      if (!child.toFile().exists()) {
        registerRestore(child);
        return;
      }
      log.error("Parent watchkey failed for " + child, e);
    }

    // The reached directory's listeners may have missed changes while it had no valid key, so they
    // are marked dirty.
    if (pathListeners.containsKey(child)) {
      for (FileEventListener l : pathListeners.get(child)) {
        l.onFileDirty(null);
      }
    }
  }

  /**
   * Handles a create or overflow on a directory with rebuild links. Each pending child that exists
   * again loses its link, its own pending children are handled first by recursion, and it is then
   * watched only if it still has pending links or has listeners, whose listeners are marked dirty.
   * The dir entry is removed once its set is empty.
   */
  private void registerChildren(Path dir) {
    Set<Path> children = rebuild.get(dir);
    if (children == null) return;

    // Iterating a Collections.synchronizedSet requires holding the set's own monitor; holding it
    // also keeps other threads from adding links during the loop.
    synchronized (children) {
      Iterator<Path> it = children.iterator();
      while (it.hasNext()) {
        Path child = it.next();
        if (child.toFile().exists()) {
          log.info("Remove rebuild: {}", child);
          it.remove();

          // Because the recursion runs first, a child whose pending children have all come back
          // has no rebuild entry left and gets a key only if it has listeners.
          registerChildren(child);
          if (rebuild.get(child) != null || pathListeners.containsKey(child)) {
            try {
              WatchKey key = child.register(watcher, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
              if (isFsnotifyLoggingEnabled) {
                log.info("Child watchkey for " + child + " (" + MiscUtil.identityToString(key) + ")");
              }
            } catch (IOException e) {
              log.error("Child watchkey failed for " + child, e);
            }

            if (pathListeners.containsKey(child)) {
              for (FileEventListener l : pathListeners.get(child)) {
                l.onFileDirty(null);
              }
            }
          }
        }
      }
      if (children.size() == 0) {
        rebuild.remove(dir);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> WatchEvent<T> cast(WatchEvent<?> event) {
    return (WatchEvent<T>) event;
  }

  @Override
  public synchronized void destroy() {
    try {
      log.info("Java7 fsnotify is shutting down");
      instance.interrupt();
      instance = null;
      watcher.close();
      watcher = null;
      pathListeners.clear();
      rebuild.clear();
    } catch (Exception e) {
      log.error(null, e);
    }
  }

  /**
   * Registers the directory with the watcher only for its first listener, and later listeners
   * share that key; an IOException from register propagates to the caller.
   */
  private void register(Path dir, FileEventListener listener) throws IOException {
    Set<FileEventListener> listeners = pathListeners.get(dir);
    if (listeners == null) {
      // The key comes first, so a directory that can't be watched leaves no entry behind.
      WatchKey key = dir.register(watcher, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
      pathListeners.put(dir, new CopyOnWriteArraySet<FileEventListener>());
      listeners = pathListeners.get(dir);
      if (isFsnotifyLoggingEnabled) {
        log.info("Original watchkey for " + dir + " (" + MiscUtil.identityToString(key) + ")");
      }
    }
    listeners.add(listener);
  }

  @Override
  public synchronized boolean register(final File root, final FileEventListener listener) {
    try {
      Path dir = root.toPath();
      // A recursive listener on a directory registers every directory of the tree. A root that is
      // not a directory, including a missing one, is watched through its parent, with the listener
      // wrapped in FileNameAwareListener along with the file's name.
      if (listener.isRecursive() && root.isDirectory()) {

        recursiveListeners.add(listener);
        log.trace("Scanning {}", dir);
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            register(dir, listener);
            return FileVisitResult.CONTINUE;
          }
        });
        log.trace("Scanning done for {}", dir);
      } else {
        if (!root.isDirectory()) {
          dir = root.getParentFile().toPath();
          register(dir, new FileNameAwareListener(listener, root.getName()));
        } else {
          register(dir, listener);
        }
      }
      return true;
    } catch (Exception e) {
      log.error(null, e);
      return false;
    }
  }

  @Override
  public synchronized boolean unregister(FileEventListener listener) {
    recursiveListeners.remove(listener);
    // Iterating a view of a Collections.synchronizedMap requires holding the map's own monitor.
    synchronized (pathListeners) {
      remove(listener);
    }
    return true;
  }

  /**
   * Removes the listener, and any FileNameAwareListener wrapping it, from every directory's set,
   * and drops a directory entry that becomes empty as a result. The sets are copy-on-write, so
   * removing during the for loop leaves its snapshot unchanged.
   */
  private void remove(FileEventListener listener) {
    Iterator<Entry<Path, Set<FileEventListener>>> it = pathListeners.entrySet().iterator();
    while (it.hasNext()) {
      Entry<Path, Set<FileEventListener>> entry = it.next();
      boolean removed = entry.getValue().remove(listener);
      // A single-file registration is held as a wrapper around the listener.
      for (FileEventListener l : entry.getValue()) {
        if (l instanceof FileNameAwareListener && ((FileNameAwareListener) l).getListener() == listener) {
          removed |= entry.getValue().remove(l);
        }
      }
      if (removed) {
        if (entry.getValue().size() == 0) {
          it.remove();
        }
      }
    }
  }

  @Override
  public void delayRegisteringListeners() {
  }

  @Override
  public boolean registerDelaydListeners() {
    return true;
  }

  @Override
  public void debuggerDetached() {
  }

}
