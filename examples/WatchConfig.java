import me.seltato.simplerpclib.util.FileWatcherService;

// Prints a line each time the file named by args[0] is written; runs until Ctrl-C.
public class WatchConfig {
    public static void main(String[] args) throws InterruptedException {
        FileWatcherService watcher = new FileWatcherService(args[0], () -> System.out.println(args[0] + " changed"));
        watcher.start();
        // The watch thread is a daemon: wait on it to keep running.
        watcher.getThread().join();
    }
}
