/*
 * Checks the SSH server and its job manager. Against the loopback host, a job is listed and
 * reported as running under its directory while it runs, then leaves both the job list and the
 * saved list file once it ends, with its output in place. Against a port with no sshd, every
 * operation returns null, false or empty without throwing, and the errors written name the server.
 */
package jalvazo.com.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSHServerTest {

    @TempDir
    File local;

    @Test
    void jobIsListedWhileItRunsAndForgottenAfter() throws Exception {
        SSHServer server = LoopbackHost.server();
        SSHJobManager<SSHJob> manager = server.getSSHJobManager();
        // nanoTime makes a new remote directory on each run, so earlier jobs do not match.
        String project = server.getRemoteDirectory() + "/job" + System.nanoTime();

        // In the shell, 'it''s done' is the two quoted strings 'it' and 's done' joined, so the
        // file holds "its done".
        SSHJob job = manager.startJob(project + "/qe", "sleep 3; echo 'it''s done' > result.txt");
        assertTrue(job != null && this.listed(manager.getJobs(), job));
        assertTrue(manager.isRunning(project));
        // Matching is by path: the project, and its qe folder with a trailing slash, both count as
        // running.
        assertTrue(manager.isRunning(project + "/qe/"));
        // "q" is only a prefix of the name "qe", so no job is under it.
        assertFalse(manager.isRunning(project + "/q"));

        // Polls every half second for up to 15 seconds, well past the job's 3-second sleep.
        long end = System.currentTimeMillis() + 15000L;
        while (manager.isRunning(project) && System.currentTimeMillis() < end) {
            Thread.sleep(500L);
        }
        assertFalse(this.listed(manager.getJobs(), job));
        assertEquals("its done\n", server.execute("cat " + project + "/qe/result.txt"));
        // The manager keeps its jobs in ssh-jobs/loopback.list in the projects folder; an ended
        // job's directory must be gone from it.
        File list = new File(System.getProperty("jalvazo.projects"), "ssh-jobs/" + LoopbackHost.NAME + ".list");
        assertFalse(Files.readString(list.toPath()).contains(project));
    }

    private boolean listed(List<SSHJob> jobs, SSHJob job) {
        // Jobs are the same when both pid and directory are equal.
        return jobs.stream().anyMatch(j -> j.getPid().equals(job.getPid()) && j.getDirectory().equals(job.getDirectory()));
    }

    @Test
    void serverWithoutSshdGivesNothingAndNoException() throws Exception {
        int port;
        // Binding to port 0 gets a free port, and closing the socket at once leaves nothing
        // listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SSHServer server = new SSHServer("nosshd" + port, "127.0.0.1", port, System.getProperty("user.name"), "/tmp/x");
        File file = new File(this.local, "a.txt");
        Files.writeString(file.toPath(), "a");

        PrintStream err = System.err;
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        // System.err is replaced by a buffer so the messages written by failed calls can be
        // checked.
        System.setErr(new PrintStream(messages, true));
        try {
            assertTrue(server.getSSHJobManager().getJobs().isEmpty());
            // With no recorded jobs, getJobs makes no SSH call, so nothing naming the server has
            // been written yet.
            assertFalse(messages.toString().contains("nosshd"), "no job recorded: no ssh call");

            assertNull(server.execute("true"));
            assertFalse(server.upload(file, "/tmp/x/a.txt"));
            assertFalse(server.download("/tmp/x/a.txt", new File(this.local, "b.txt")));
            assertFalse(server.downloadAll("/tmp/x", this.local));
            assertNull(server.getSSHJobManager().startJob("/tmp/x", "true"));
            assertFalse(server.getSSHJobManager().isRunning("/tmp/x"));
        } finally {
            // The real error stream is restored in finally, even when an assertion fails.
            System.setErr(err);
        }
        // The failed calls after getJobs must have written messages naming the server and its
        // port.
        assertTrue(messages.toString().contains("nosshd" + port), messages.toString());
    }
}
