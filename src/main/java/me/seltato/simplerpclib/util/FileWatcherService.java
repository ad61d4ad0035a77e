package me.seltato.simplerpclib.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

public class FileWatcherService {

    private final FileWatcherCallback callback;
    private final String filePath;
    private Thread thread;
    private WatchService watchService;

    public FileWatcherService(String filePath, FileWatcherCallback callback) {
        this.filePath = filePath;
        this.callback = callback;

        try {
            // Interrupts the thread and closes the service at JVM exit.
            Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        } catch (Exception ignored) {}
    }

    public void start() {
        try {
            this.watchService = FileSystems.getDefault().newWatchService();

            // WatchService registers directories only, so the parent is watched and events are
            // filtered by name below.
            Path parentPath = new File(filePath).getAbsoluteFile().toPath().getParent();
            parentPath.register(watchService,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_CREATE);

            thread = new Thread(() -> {
                for (;;) {
                    WatchKey watchKey = null;
                    try {
                        watchKey = watchService.take();
                        // Give the writer a moment to finish before reacting
                        Thread.sleep(500);

                        // Only notify once per batch of events
                        for (WatchEvent<?> event : watchKey.pollEvents()) {
                            Path changed = parentPath.resolve((Path) event.context());
                            // The existence check comes first because isSameFile throws an
                            // IOException for a missing file, and that would skip the rest of the batch.
                            if (Files.exists(changed) && Files.isSameFile(changed, new File(filePath).toPath())) {
                                callback.onConfigChanged();
                                break;
                            }
                        }
                    } catch (IOException e) {
                        // Skips this batch (the watched file may be missing); the watch goes on.
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag, then ends the loop.
                        Thread.currentThread().interrupt();
                        return;
                    } finally {
                        if (watchKey != null) {
                            // Without reset the key receives no further events. The finally block
                            // runs this even on the exit path.
                            watchKey.reset();
                        }
                    }
                }
            });
            // A daemon, so the watch does not keep the JVM from exiting.
            thread.setDaemon(true);
            thread.start();
        } catch (Exception ignored) {}
    }

    public void stop() {
        if (thread != null) {
            thread.interrupt();
        }
        try {
            if (watchService != null) {
                watchService.close();
            }
        } catch (IOException ignored) {}
    }

    public Thread getThread() {
        return thread;
    }

    public interface FileWatcherCallback {
        void onConfigChanged();
    }
}
