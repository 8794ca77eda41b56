/*
 * Runs a single daemon thread that polls the project folders listed by
 * Project.getOfflineDirectories. For each project, it skips the project while its remote job still
 * runs. Otherwise it downloads the remote folder into the sub-project folder and calls goOnline on
 * success. A failed download or an exception leaves the project for the next pass.
 */
package jalvazo.app.ssh;

import jalvazo.app.NLFXMainController;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.job.SSHJobManager;
import jalvazo.project.Project;

import java.io.File;

/**
 * A background loop over the projects that went offline: once the remote job of one has ended,
 * its files are downloaded and the project is forgotten. A failing server is tried again later.
 */
public final class OfflineDownloader {

    /**
     * The first pass waits 2 s after start.
     */
    private static final long FIRST_MILLIS = 2000L;

    /**
     * Sleeps 10 s after each pass ends, so passes begin every pass duration + 10 s.
     */
    private static final long PERIOD_MILLIS = 10000L;

    private static OfflineDownloader instance = null;

    /**
     * Lazily creates the one instance under the class lock; the controller passed by later calls
     * is ignored.
     */
    public static synchronized OfflineDownloader getInstance(NLFXMainController controller) {
        if (instance == null) {
            instance = new OfflineDownloader(controller);
        }

        return instance;
    }

    private Thread thread;

    private OfflineDownloader(NLFXMainController controller) {
        this.thread = null;
    }

    public synchronized void start() {
        // Repeated calls do nothing; after an interrupt ends the loop, thread stays set, so no new
        // thread is started.
        if (this.thread != null) {
            return;
        }

        this.thread = new Thread(() -> {
            try {
                Thread.sleep(FIRST_MILLIS);
                while (true) {
                    this.downloadAll();
                    Thread.sleep(PERIOD_MILLIS);
                }
            } catch (InterruptedException e) {
                // ends the loop
            }
        }, "offline-downloader");
        // Daemon, so the loop does not keep the JVM alive at exit.
        this.thread.setDaemon(true);
        this.thread.start();
    }

    /** One pass over the offline projects. */
    void downloadAll() {
        File[] directories = Project.getOfflineDirectories();
        if (directories == null) {
            return;
        }

        for (File directory : directories) {
            try {
                // A new Project is built for each folder on every pass, and a failure in one
                // project is logged without stopping the others.
                this.download(new Project(directory));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void download(Project project) {
        SSHServer server = project.getRemoteSSHServer();
        String remotePath = project.getDirectoryPathForRemote();
        if (server == null || remotePath == null) {
            return;
        }

        SSHJobManager<?> jobManager = server.getSSHJobManager();
        // Still running means retry on a later pass; a null job manager counts as not running.
        if (jobManager != null && jobManager.isRunning(remotePath)) {
            return;
        }

        if (server.downloadAll(remotePath, project.getSubProject().getDirectory())) {
            System.out.println("downloaded the offline project " + project.getDirectory());
            // Only a successful download calls goOnline; otherwise the project is tried again on
            // the next pass.
            project.goOnline();
        }
    }
}
