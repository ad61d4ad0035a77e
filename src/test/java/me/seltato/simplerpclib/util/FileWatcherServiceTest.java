/*
 * Tests a watcher that runs a callback when one named file is written or created, observing each
 * call through a one-count latch that the callback releases. Each test starts one watcher through
 * watch, waits on the latch with a time limit, and the After method stops that watcher. Positive
 * cases wait up to ten seconds; negative cases wait 1.5 seconds and pass only if the latch is
 * never released.
 */
package me.seltato.simplerpclib.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileWatcherServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Starts at one, so the first callback releases it and any later callbacks change nothing.
     */
    private final CountDownLatch called = new CountDownLatch(1);
    private FileWatcherService watcher;

    /**
     * Returns the same file so a test can chain write(watch(file)).
     */
    private File watch(File file) {
        watcher = new FileWatcherService(file.getPath(), called::countDown);
        watcher.start();
        return file;
    }

    private static void write(File file) throws Exception {
        Files.write(file.toPath(), "x".getBytes());
    }

    private boolean calledWithin(long millis) throws Exception {
        return called.await(millis, TimeUnit.MILLISECONDS);
    }

    @After
    public void stopWatcher() {
        // Every test calls watch first, so watcher is set here; in the stop test this is a second
        // stop call.
        watcher.stop();
    }

    // watch

    @Test
    public void writingTheFileCallsBack() throws Exception {
        File file = folder.newFile("config.json");
        write(watch(file));
        assertTrue(calledWithin(10000));
    }

    @Test
    public void creatingTheFileCallsBack() throws Exception {
        // Only the folder exists at this point, so the callback must come from the file's
        // creation.
        watch(new File(folder.getRoot(), "config.json"));
        folder.newFile("config.json");
        assertTrue(calledWithin(10000));
    }

    @Test
    public void writingAnotherFileCallsNothing() throws Exception {
        watch(folder.newFile("config.json"));
        write(folder.newFile("other.txt"));
        assertFalse(calledWithin(1500));
    }

    @Test
    public void bareFileNameIsWatched() throws Exception {
        // A relative name with no parent folder; the finally block deletes it so runs leave no
        // file behind.
        File file = new File("FileWatcherServiceTest.tmp");
        try {
            write(watch(file));
            assertTrue(calledWithin(10000));
        } finally {
            file.delete();
        }
    }

    @Test
    public void watchThreadLetsTheJvmExit() throws Exception {
        watch(folder.newFile("config.json"));
        assertTrue(watcher.getThread().isDaemon());
    }

    // stop

    @Test
    public void stopEndsTheThreadAndLaterWritesCallNothing() throws Exception {
        File file = watch(folder.newFile("config.json"));
        watcher.stop();
        watcher.getThread().join(10000);
        assertFalse(watcher.getThread().isAlive());
        write(file);
        assertFalse(calledWithin(1500));
    }

    // error paths

    @Test
    public void missingFolderStartsNothing() {
        // With the folder missing, the test expects no thread to exist.
        watch(new File(folder.getRoot(), "missing/config.json"));
        assertNull(watcher.getThread());
    }

    @Test
    public void fileGoneBeforeItsEventIsSkipped() throws Exception {
        File file = watch(folder.newFile("config.json"));
        // Another file is created and then deleted, so its events name a path that is gone; the
        // sleep lets the watcher handle them before the real write.
        folder.newFile("other.txt").delete();
        Thread.sleep(1500);
        write(file);
        assertTrue(calledWithin(10000));
    }

    @Test
    public void writingAnotherFileWhileTheFileIsMissingKeepsWatching() throws Exception {
        File file = watch(new File(folder.getRoot(), "config.json"));
        // Another file changes while the watched one is absent; the later write must still call
        // back.
        write(folder.newFile("other.txt"));
        Thread.sleep(1500);
        write(file);
        assertTrue(calledWithin(10000));
    }
}
