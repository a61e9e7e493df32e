/*
 * These tests drive the plug-in the way a host would: constructing Java7FSNotifyPlugin adds one
 * monitor to the shared SDK factory list, start() takes that monitor and inits it, and each test
 * registers Recorder listeners before creating, writing, moving or deleting real files under the
 * temporary folder. Recorder turns callbacks from the monitor's thread into strings in a queue,
 * and the test thread waits on that queue, so a test can check both which events arrive and what
 * came before each one. holdEvents parks the monitor's thread so that many changes pile up into
 * one batch. The file-limit test starts a separate JVM, because it needs a lower open-file limit
 * than the test JVM has.
 */
package org.zeroturnaround.jrebel.fsnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;

/**
 * Goes through the plug-in as the host does: construct it, take the monitor it registered, init
 * and register, then change real files.
 */
public class FSNotifyTest {
  /**
   * JUnit makes a fresh folder before each test and deletes it afterwards, so watched paths never
   * carry over between tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private FileSystemMonitor monitor;

  /** Records each event as "KIND file" and hands them out in order. */
  static class Recorder implements FileEventListener {
    /**
     * Unbounded and thread-safe: the monitor's thread adds to it and the test thread polls it.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    final boolean recursive;

    Recorder(boolean recursive) {
      this.recursive = recursive;
    }

    public void onFileAdd(File file) {
      events.add("ADD " + file);
    }

    public void onFileChange(File file) {
      events.add("CHANGE " + file);
    }

    public void onFileRemove(File file) {
      events.add("REMOVE " + file);
    }

    public void onFileDirty(File file) {
      events.add("DIRTY " + file);
    }

    public boolean isRecursive() {
      return recursive;
    }

    /** Waits for the event and returns the ones that came before it. */
    List<String> await(String expected) throws InterruptedException {
      List<String> before = new ArrayList<String>();
      for (;;) {
        // A poll that times out after 10 seconds returns null, so the assert fails and its message
        // lists the events that did arrive.
        String event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no " + expected + " after " + before, event);
        if (event.equals(expected)) return before;
        before.add(event);
      }
    }
  }

  private List<FileSystemMonitor> monitors() {
    return FileSystemMonitorIntegrationFactory.getInstance().getFileSystemMonitors();
  }

  private FileSystemMonitor start() throws Exception {
    // The factory list is shared by the whole JVM and only grows, because other tests also
    // construct the plug-in, so the new monitor sits at index before.
    int before = monitors().size();
    new Java7FSNotifyPlugin();
    assertEquals(before + 1, monitors().size());
    monitor = monitors().get(before);
    // The monitor gets its own working folder, apart from any folder a test watches.
    monitor.init(tmp.newFolder());
    return monitor;
  }

  /**
   * Holds the event thread in a listener until the returned latch is let go, so the events made
   * meanwhile come in one batch. Events made before it have been handled when it returns.
   */
  private CountDownLatch holdEvents() throws Exception {
    final CountDownLatch held = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    // A folder of its own, so the "hold" file is seen only by this blocking listener.
    File dir = tmp.newFolder();
    assertTrue(monitor.register(dir, new Recorder(false) {
      @Override
      public void onFileAdd(File file) {
        // Tells the test thread that the monitor's thread is now inside this listener; the thread
        // then blocks until release is counted down.
        held.countDown();
        try {
          release.await();
        } catch (InterruptedException e) {
          // The listener methods declare no checked exceptions, so the interrupt is rethrown
          // unchecked.
          throw new IllegalStateException(e);
        }
      }
    }));
    Files.createFile(new File(dir, "hold").toPath());
    assertTrue(held.await(10, TimeUnit.SECONDS));
    return release;
  }

  @After
  public void destroy() {
    if (monitor != null) monitor.destroy();
  }

  @Test
  public void pluginRegistersMonitorUnlessDisabled() {
    int before = monitors().size();
    new Java7FSNotifyPlugin();
    assertEquals(before + 1, monitors().size());
    assertTrue(monitors().get(before) instanceof FSNotify);

    // Setting the property named by the plug-in's id to "false" makes construction add nothing, so
    // the count stays at before + 1.
    System.setProperty("fsnotify_java7_plugin", "false");
    try {
      new Java7FSNotifyPlugin();
      assertEquals(before + 1, monitors().size());
    } finally {
      // Cleared in finally so that later tests in the same JVM still get a monitor.
      System.clearProperty("fsnotify_java7_plugin");
    }
  }

  /** Runs the example host in a new JVM whose open-file limit is 1000. */
  private String runHost(String... args) throws Exception {
    // The shell lowers its open-file limit and then execs java with the arguments after "sh"
    // (which becomes $0), so the child JVM inherits the limit; it reuses the test classpath, so
    // the example host and the stubs can be found.
    List<String> command = new ArrayList<String>(Arrays.asList("sh", "-c", "ulimit -n 1000 && exec \"$@\"", "sh",
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
    command.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Closing stdin makes the host's read loop see end of input at once, so the host unregisters,
    // destroys the monitor and exits without waiting.
    p.getOutputStream().close();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = p.getInputStream();
    // stderr is merged into stdout, so the host's log lines are captured too.
    for (int b; (b = in.read()) != -1;) {
      out.write(b);
    }
    // Exit code, a space, then the output, e.g. "1 ..." when the host gives up.
    return p.waitFor() + " " + out;
  }

  @Test
  public void lowFileLimitSkipsUnlessBypassedAndDetailedLogShowsKeys() throws Exception {
    // With no arguments and a limit of 1000, the output must show the plug-in skipping, and the
    // host must exit with 1.
    String out = runHost("example.HostExample");
    assertTrue(out, out.startsWith("1 ") && out.contains("Skipping because of file handles limits"));

    File dir = tmp.newFolder();
    // The first property lets the plug-in start despite the limit, and the second turns on the log
    // line naming the watch key for dir; exit code 0 means the host ran to the end.
    out = runHost("-Drebel.fsnotify.handlers=false", "-Drebel.log.fsnotify=true", "example.HostExample", dir.getPath());
    assertTrue(out, out.startsWith("0 ") && out.contains("Original watchkey for " + dir));
  }

  @Test
  public void initStartsDaemonThreadThatDestroyEnds() throws Exception {
    // A snapshot taken first, so only a thread started by init is picked.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    start();
    Thread thread = null;
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(t) && "Java7FSNotify".equals(t.getName())) thread = t;
    }
    assertNotNull(thread);
    assertTrue(thread.isDaemon());

    monitor.destroy();
    // Cleared so that @After does not destroy the monitor a second time.
    monitor = null;
    // Waits at most 10 seconds; isAlive being false shows destroy() ended the thread.
    thread.join(10000);
    assertFalse(thread.isAlive());
  }

  @Test
  public void directoryListenerGetsItsFilesButNotSubdirectories() throws Exception {
    start();
    File dir = tmp.newFolder();
    File sub = new File(dir, "sub");
    assertTrue(sub.mkdir());
    Recorder r = new Recorder(false);
    assertTrue(monitor.register(dir, r));

    File file = new File(dir, "a.txt");
    // This file is created first, and the empty list at the next await shows the non-recursive
    // listener got no event for it.
    Files.createFile(new File(sub, "b.txt").toPath());
    Files.createFile(file.toPath());
    assertEquals(new ArrayList<String>(), r.await("ADD " + file));
    // Writing content is what must produce CHANGE; await skips any other events that come first.
    Files.write(file.toPath(), "x".getBytes());
    r.await("CHANGE " + file);
    Files.delete(file.toPath());
    r.await("REMOVE " + file);
  }

  @Test
  public void recursiveListenerGetsExistingAndNewSubdirectories() throws Exception {
    start();
    File dir = tmp.newFolder();
    File old = new File(dir, "old");
    assertTrue(old.mkdir());
    Recorder r = new Recorder(true);
    assertTrue(monitor.register(dir, r));

    File inOld = new File(old, "a.txt");
    // old existed before registering, so this event shows recursive registration watches existing
    // subdirectories.
    Files.createFile(inOld.toPath());
    r.await("ADD " + inOld);
    File fresh = new File(dir, "new");
    // The new directory is reported, and the ADD of the file inside it shows it was also put under
    // watch.
    assertTrue(fresh.mkdir());
    r.await("ADD " + fresh);
    File inFresh = new File(fresh, "b.txt");
    Files.createFile(inFresh.toPath());
    r.await("ADD " + inFresh);
  }

  @Test
  public void singleFileListenerGetsOnlyItsFile() throws Exception {
    start();
    File dir = tmp.newFolder();
    File only = new File(dir, "only.txt");
    Recorder r = new Recorder(false);
    // The file need not exist yet; a relative name with no parent directory is refused instead.
    assertTrue(monitor.register(only, r));
    assertFalse(monitor.register(new File("bare.txt"), r));

    // other.txt comes first, so the empty list shows that events for sibling files are filtered
    // out.
    Files.createFile(new File(dir, "other.txt").toPath());
    Files.createFile(only.toPath());
    assertEquals(new ArrayList<String>(), r.await("ADD " + only));
  }

  @Test
  public void unregisterStopsEventsHoweverRegistered() throws Exception {
    start();
    File dir = tmp.newFolder();
    File sub = new File(dir, "sub");
    assertTrue(sub.mkdir());
    File file = new File(dir, "x.txt");
    Recorder plain = new Recorder(false);
    Recorder tree = new Recorder(true);
    Recorder single = new Recorder(false);
    // barrier stays registered and is recursive; its ADD for inSub, made after x.txt, is the point
    // at which the test checks the other queues.
    Recorder barrier = new Recorder(true);
    assertTrue(monitor.register(dir, plain));
    assertTrue(monitor.register(dir, tree));
    assertTrue(monitor.register(file, single));
    assertTrue(monitor.register(dir, barrier));

    assertTrue(monitor.unregister(plain));
    assertTrue(monitor.unregister(tree));
    assertTrue(monitor.unregister(single));
    Files.createFile(file.toPath());
    File inSub = new File(sub, "y.txt");
    Files.createFile(inSub.toPath());
    barrier.await("ADD " + inSub);
    // An empty queue prints as "[]", so three empty queues give "[][][]".
    assertEquals("[][][]", "" + plain.events + tree.events + single.events);
  }

  @Test
  public void deletedAndRecreatedDirectoryIsDirtyThenWatchedAgain() throws Exception {
    start();
    File parent = tmp.newFolder("parent");
    File dir = new File(parent, "dir");
    assertTrue(dir.mkdir());
    File staged = tmp.newFolder("staged");
    assertTrue(new File(staged, "dir").mkdir());
    Recorder r = new Recorder(false);
    assertTrue(monitor.register(dir, r));
    // A listener on the ancestor shows when each step has been handled.
    Recorder root = new Recorder(false);
    // Non-recursive on the root, so it sees parent, staged and trash as direct children.
    assertTrue(monitor.register(tmp.getRoot(), root));

    // The tree is moved away before it is deleted, so both paths are gone when the key dies.
    File trash = new File(tmp.getRoot(), "trash");
    // The rename shows up in the root as an ADD of the new name.
    Files.move(parent.toPath(), trash.toPath());
    root.await("ADD " + trash);
    Files.delete(new File(trash, "dir").toPath());
    Files.delete(trash.toPath());
    root.await("REMOVE " + trash);
    // The whole tree comes back at once.
    Files.move(staged.toPath(), parent.toPath());
    // dir is back at its old path, and r must get only DIRTY with a null file, with no ADD or
    // REMOVE before it.
    assertEquals(new ArrayList<String>(), r.await("DIRTY null"));
    File back = new File(dir, "back.txt");
    Files.createFile(back.toPath());
    r.await("ADD " + back);

    // Now dir goes alone, so its parent is watched for rebuilding only, and dir comes back after
    // another event in the same batch.
    Files.delete(back.toPath());
    Files.delete(dir.toPath());
    // When this returns, the deletion of dir has been handled, so the creation of first and the
    // mkdir reach the parent in one batch, with dir last.
    CountDownLatch release = holdEvents();
    Files.createFile(new File(parent, "first").toPath());
    assertTrue(dir.mkdir());
    release.countDown();
    r.await("DIRTY null");
    // Again, with dir back among more events than the parent's key holds.
    Files.delete(dir.toPath());
    release = holdEvents();
    // dir is created after all of these, so its own event falls among those the key cannot keep.
    for (int i = 0; i < 1000; i++) {
      Files.createFile(new File(parent, "f" + i).toPath());
    }
    assertTrue(dir.mkdir());
    release.countDown();
    r.await("DIRTY null");
    // The ADD shows dir is watched again after the overflow case.
    Files.createFile(back.toPath());
    r.await("ADD " + back);
  }

  @Test
  public void lostEventsMakeListenerDirty() throws Exception {
    start();
    File dir = tmp.newFolder();
    Recorder r = new Recorder(false);
    assertTrue(monitor.register(dir, r));

    // With the monitor's thread held, all 1000 creations pile up on dir's key instead of being
    // drained as they happen.
    CountDownLatch release = holdEvents();
    // Far more than the 512 events a watch key holds.
    for (int i = 0; i < 1000; i++) {
      Files.createFile(new File(dir, "f" + i).toPath());
    }
    release.countDown();
    r.await("DIRTY null");
  }
}
