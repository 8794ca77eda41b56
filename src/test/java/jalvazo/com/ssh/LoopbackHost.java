/*
 * Writes the ssh.properties entry for the "loopback" server into the projects folder and returns
 * that server from SSHServerFactory. It fails the calling test at once if no sshd answers on the
 * configured port.
 */
package jalvazo.com.ssh;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Files;

/** The server "loopback", its folder target/test-remote, of the host of the host that stubs/ssh-host.sh starts (port $JALVAZO_SSH_PORT, default 2222). */
public final class LoopbackHost {

    public static final String NAME = "loopback";

    private LoopbackHost() {
    }

    public static SSHServer server() throws Exception {
        // The port comes from the JALVAZO_SSH_PORT environment variable, or 2222 when it is unset.
        String port = System.getenv().getOrDefault("JALVAZO_SSH_PORT", "2222");
        File settings = new File(System.getProperty("jalvazo.projects"), "ssh.properties");
        // The remote directory is test-remote inside the parent of the projects folder: settings'
        // parent is the projects folder, and its parent holds test-remote.
        String text = "names=" + NAME + "\n" + NAME + ".host=127.0.0.1\n" + NAME + ".port=" + port + "\n"
                + NAME + ".user=" + System.getProperty("user.name") + "\n" + NAME + ".directory="
                + new File(settings.getAbsoluteFile().getParentFile().getParentFile(), "test-remote") + "\n";
        // The file is written only when it is missing or differs, so repeated calls leave an
        // identical file untouched.
        if (!settings.isFile() || !Files.readString(settings.toPath()).equals(text)) {
            settings.getParentFile().mkdirs();
            Files.writeString(settings.toPath(), text);
        }

        SSHServer server = SSHServerFactory.getInstance().getServer(NAME);
        // execute returns null when the server cannot be reached, and that null is turned into a
        // failure that tells how to start the host.
        assertNotNull(server.execute("true"), "no sshd on 127.0.0.1:" + port + ": run sh stubs/ssh-host.sh first");
        return server;
    }
}
