package jalvazo.app.macos;

import jalvazo.com.env.Environments;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Mac only: removes the quarantine attribute that macOS puts on downloaded engines, so the
 * binaries under Application Support/exec.MAC can run.
 */
public final class MacOSDequarantiner {

    private static final String ATTR_NAME = "com.apple.quarantine";

    private static final long WAIT_TIME = 10000L;

    private static MacOSDequarantiner instance = null;

    /**
     * Null when this is not a Mac.
     */
    public static synchronized MacOSDequarantiner getInstance() {
        if (instance == null && Environments.isMac()) {
            instance = new MacOSDequarantiner();
        }

        return instance;
    }

    private final File execDir;

    private MacOSDequarantiner() {
        this.execDir = Environments.getMacOS().getApplicationSupportDirectory("exec.MAC");
    }

    public boolean isQuarantined() {
        if (this.execDir == null || !this.execDir.exists()) {
            return false;
        }

        String output = execute("xattr", "-r", "-l", this.execDir.getPath());
        return output != null && output.contains(ATTR_NAME);
    }

    public void dequarantine() {
        if (this.execDir == null || !this.execDir.exists()) {
            return;
        }

        execute("xattr", "-r", "-d", ATTR_NAME, this.execDir.getPath());
    }

    /**
     * The command's output, or null when it fails or does not end in time.
     */
    private static String execute(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (InputStream inpStream = process.getInputStream()) {
                String output = new String(inpStream.readAllBytes());
                if (!process.waitFor(WAIT_TIME, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly();
                    return null;
                }

                return process.exitValue() == 0 ? output : null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
