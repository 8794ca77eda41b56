package jalvazo.inquiry.donor;

import jalvazo.com.env.Environments;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Writes an answer line to the inquirer's pipe, /tmp/nanolaboOut (\\.\pipe\nanolaboOut on
 * Windows). No pipe there, or no reader within WAIT_TIME, and the answer is dropped.
 */
public final class InquiryDonor {

    private static final long WAIT_TIME = 1000L;

    private static final String PIPE_NAME = "nanolaboOut";

    private static final InquiryDonor INSTANCE = new InquiryDonor();

    public static InquiryDonor getInstance() {
        return INSTANCE;
    }

    private InquiryDonor() {
    }

    public void setResult(String result) {
        if (result == null) {
            return;
        }

        if (Environments.isWindows()) {
            try (PrintWriter writer = new PrintWriter(new FileWriter(new File("\\\\.\\pipe", PIPE_NAME)))) {
                writer.println(result);
            } catch (Exception e) {
                // no pipe: dropped
            }
            return;
        }

        File pipeFile = new File("/tmp", PIPE_NAME);
        if (!isOwnPipe(pipeFile.toPath())) {
            return;
        }

        try {
            // The shell opens the FIFO, which blocks until a reader comes; it is killed if none
            // comes in time.
            ProcessBuilder builder = new ProcessBuilder(
                    "sh", "-c", "printf '%s\\n' \"$1\" > \"$2\"", "sh", result, pipeFile.getPath());
            Process process = builder.start();
            if (!process.waitFor(WAIT_TIME, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A special file such as a FIFO (links are not followed) owned by this user, writable by no one else.
     */
    private static boolean isOwnPipe(Path path) {
        try {
            if (!Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther()) {
                return false;
            }

            String userName = System.getProperty("user.name");
            if (userName == null || !userName.equals(Files.getOwner(path, LinkOption.NOFOLLOW_LINKS).getName())) {
                return false;
            }

            Set<PosixFilePermission> perms = Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS);
            return !perms.contains(PosixFilePermission.GROUP_WRITE)
                    && !perms.contains(PosixFilePermission.OTHERS_WRITE);

        } catch (Exception e) {
            return false;
        }
    }
}
