/*
 * Checks that an offline project gets its remote output only after its job has ended. A job on the
 * loopback SSH server sleeps 3 seconds and then writes pw.out. The first downloadAll, made while
 * the job runs, fetches nothing and leaves the project offline. After a 4-second wait, the second
 * downloadAll brings the file into the project's qe folder and removes the project from the list
 * of offline directories.
 */
package jalvazo.app.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.com.ssh.LoopbackHost;
import jalvazo.com.ssh.SSHServer;
import jalvazo.project.Project;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfflineDownloaderTest {

    @TempDir
    File local;

    @Test
    void offlineProjectGetsItsFilesAfterItsJobEnds() throws Exception {
        SSHServer server = LoopbackHost.server();
        Project project = new Project(new File(this.local, "offline" + System.nanoTime()));
        project.setRemoteSSHServer(LoopbackHost.NAME);
        String remote = project.getDirectoryPathForRemote();
        // startJob returns null when the job cannot be started, so a non-null result means it is
        // running.
        assertTrue(server.getSSHJobManager().startJob(remote, "sleep 3; echo energy > pw.out") != null);
        project.goOffline();

        OfflineDownloader downloader = OfflineDownloader.getInstance(null);
        downloader.downloadAll();
        assertFalse(new File(project.getDirectory(), "qe/pw.out").exists());
        assertTrue(this.isOffline(project));

        // The 4 seconds exceed the job's 3-second sleep, so the job has ended before the next
        // download.
        Thread.sleep(4000L);
        downloader.downloadAll();
        assertEquals("energy\n", Files.readString(new File(project.getDirectory(), "qe/pw.out").toPath()));
        assertFalse(this.isOffline(project));
    }

    private boolean isOffline(Project project) {
        // A project is offline while its directory is among those that
        // Project.getOfflineDirectories returns.
        return Arrays.asList(Project.getOfflineDirectories()).contains(project.getDirectory());
    }
}
