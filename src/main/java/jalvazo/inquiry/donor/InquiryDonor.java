package jalvazo.inquiry.donor;

import jalvazo.com.env.Environments;
import jalvazo.inquiry.acceptor.UnixInquiryAcceptor;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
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
        if (!UnixInquiryAcceptor.isOwnPipe(pipeFile)) {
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
}
