/*
 * Receives inquiries as text lines written to a named pipe under /tmp. Each getInquiry call clears
 * the path and creates a new FIFO with mode 600 through mkfifo. It then checks the result, blocks
 * reading one line and parses it. stop wakes a waiting reader by having a shell child write
 * "#exit" into the same FIFO. Every failure returns null rather than throwing, so the caller just
 * retries.
 */
package jalvazo.inquiry.acceptor;

import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;
import jalvazo.inquiry.event.Inquiry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class UnixInquiryAcceptor extends InquiryAcceptor {

    /**
     * Milliseconds allowed for mkfifo to finish.
     */
    private static final long WAIT_TIME = 1000L;

    private static final String PIPE_NAME = "nanolaboIn";

    /**
     * Milliseconds each "#exit" writer child may run.
     */
    private static final long WAIT_STOP_PIPE = 200L;

    private static final int NUM_STOP_PIPE = 10;

    protected UnixInquiryAcceptor() {
        if (Environments.isWindows()) {
            throw new RuntimeException("This is NOT Unix.");
        }
    }

    @Override
    public void stop() {
        // Up to 10 writes are made. The loop stops at the first child that does not finish within
        // 200 ms, which happens when no reader has the FIFO open, or at the first that exits
        // nonzero or throws.
        for (int i = 0; i < NUM_STOP_PIPE; i++) {
            try {
                // The shell opens the FIFO, so a missing reader blocks the child, not this thread.
                ProcessBuilder builder = new ProcessBuilder("sh", "-c", "echo '#exit' > /tmp/" + PIPE_NAME);
                Process process = builder.start();

                boolean isEnd = process.waitFor(WAIT_STOP_PIPE, TimeUnit.MILLISECONDS);
                if (!isEnd) {
                    // The timed-out child is killed so that it does not stay blocked on the FIFO.
                    process.destroy();
                    process.destroyForcibly();
                    break;
                }

                int endCode = process.exitValue();
                if (endCode != 0) {
                    break;
                }

            } catch (Exception e) {
                break;
            }
        }
    }

    @Override
    public Inquiry getInquiry() {
        String pipePath = "/tmp/" + PIPE_NAME;
        File pipeFile = new File(pipePath);

        try {
            if (pipeFile.exists()) {
                // Whatever is at the path is cleared first so that mkfifo below can create a new
                // FIFO with mode 600.
                FileTools.deleteAllFiles(pipeFile, false);
            }

            // If the path still exists, mkfifo is skipped and the ownership check below decides
            // whether to read.
            if (!pipeFile.exists()) {
                ProcessBuilder builder = new ProcessBuilder("mkfifo", "-m", "600", pipePath);
                Process process = builder.start();

                boolean isEnd = process.waitFor(WAIT_TIME, TimeUnit.MILLISECONDS);
                if (!isEnd) {
                    process.destroy();
                    process.destroyForcibly();
                    return null;
                }

                int endCode = process.exitValue();
                if (endCode != 0) {
                    return null;
                }
            }

            // Reading goes ahead only if the path is a special file rather than a link, is owned
            // by the current user and has no group or other write bit.
            if (!isOwnPipe(pipeFile)) {
                return null;
            }

        } catch (Exception e) {
            return null;
        }

        Inquiry inquiry = null;

        BufferedReader reader = null;
        try {
            // Opening a FIFO for reading blocks until a writer opens it. Only the first line is
            // used, and anything after it is discarded when the reader closes.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(pipeFile)));

            String line = reader.readLine();
            if (line == null || line.isEmpty()) {
                return null;
            }

            inquiry = Inquiry.parseInquiry(line);

        } catch (Exception e) {
            return null;

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return inquiry;
    }

    public static boolean isOwnPipe(File pipeFile) {
        try {
            Path path = pipeFile.toPath();
            BasicFileAttributes attrs = Files.readAttributes(
                    path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // isOther is true for special files such as FIFOs. NOFOLLOW_LINKS makes a symbolic
            // link report as a link, so it fails here.
            if (attrs == null || !attrs.isOther()) {
                return false;
            }

            UserPrincipal owner = Files.getOwner(path, LinkOption.NOFOLLOW_LINKS);
            String userName = System.getProperty("user.name");
            // Compares the owner principal's name with the JVM's user.name property.
            if (owner == null || userName == null || !userName.equals(owner.getName())) {
                return false;
            }

            Set<PosixFilePermission> perms = Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS);
            // For example, mode 600 passes, while 620 or 602 fails.
            return !perms.contains(PosixFilePermission.GROUP_WRITE)
                    && !perms.contains(PosixFilePermission.OTHERS_WRITE);

        } catch (Exception e) {
            // Any error, such as a file system without POSIX attributes, counts as not owned.
            return false;
        }
    }

}
