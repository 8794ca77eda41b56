/*
 * Decides, once initialize has been called, whether this process is a second running copy by
 * trying to lock a file in the projects folder. getDuplex then reports true when the lock is held
 * elsewhere and false when this process got it. It reports empty before initialize, or when the
 * folder cannot be had or opening the lock fails. The acquired lock stays referenced in a field,
 * so it is not released while the process runs.
 */
package jalvazo.com.duplex;

import jalvazo.com.env.Environments;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

/**
 * Tells whether another instance of the program runs: the first instance holds an exclusive lock
 * on .duplex.lock in the projects folder for the life of its process.
 */
public final class DuplexMonitor {

    private static final DuplexMonitor INSTANCE = new DuplexMonitor();

    public static DuplexMonitor getInstance() {
        return INSTANCE;
    }

    public static void initialize() {
        INSTANCE.lock();
    }

    private Optional<Boolean> duplex;

    private FileLock fileLock;

    private DuplexMonitor() {
        this.duplex = Optional.empty();
        this.fileLock = null;
    }

    private synchronized void lock() {
        // After a lock has been obtained, later calls return at once, so the lock is taken at most
        // once.
        if (this.fileLock != null) {
            return;
        }

        String projPath = Environments.getProjectsPath();
        if (projPath == null) {
            return;
        }

        try {
            FileChannel channel = FileChannel.open(new File(projPath, ".duplex.lock").toPath(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null instead of blocking when another process holds the lock. The
            // channel is then closed and only the result is kept.
            this.fileLock = channel.tryLock();
            if (this.fileLock == null) {
                channel.close();
            }
            this.duplex = Optional.of(this.fileLock == null);

        } catch (Exception e) {
            e.printStackTrace();
            this.duplex = Optional.empty();
        }
    }

    public synchronized Optional<Boolean> getDuplex() {
        return this.duplex;
    }
}
