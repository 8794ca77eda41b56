/*
 * Receives inquiries through a helper program at exec.WIN/winPipe/winPipe.exe, relative to the
 * working directory, started with the pipe name as its argument. The helper's first output line is
 * parsed as the inquiry. Each getInquiry call starts a new helper and stores it in process so that
 * stop can kill it. It returns null if the helper is missing, fails to start, exits nonzero or is
 * still running one second after the line. stop writes "#exit" lines into the named pipe under
 * \\.\pipe, then closes the streams of the latest helper and destroys it.
 */
package jalvazo.inquiry.acceptor;

import jalvazo.com.env.Environments;
import jalvazo.inquiry.event.Inquiry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

public class WindowsInquiryAcceptor extends InquiryAcceptor {

    /**
     * Milliseconds the helper may keep running after its line has been read.
     */
    private static final long WAIT_TIME = 1000L;

    private static final String PIPE_NAME = "nanolaboIn";

    private static final int NUM_STOP_PIPE = 64;

    /**
     * Latest helper started by getInquiry, shared with stop under the instance lock.
     */
    private Process process;

    protected WindowsInquiryAcceptor() {
        if (!Environments.isWindows()) {
            throw new RuntimeException("This is NOT Windows.");
        }

        this.process = null;
    }

    @Override
    public void stop() {
        PrintWriter writer = null;
        // Up to 64 writes are made, and the first failure to open the pipe ends the loop.
        for (int i = 0; i < NUM_STOP_PIPE; i++) {
            try {
                writer = new PrintWriter(new BufferedWriter(
                        new FileWriter(new File("\\\\.\\pipe", PIPE_NAME))));
                writer.println("#exit");

            } catch (IOException e) {
                break;
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }

        // Killing the helper as well ends a readLine that is still waiting on its output.
        synchronized (this) {
            if (this.process != null) {
                try {
                    this.process.getInputStream().close();
                    this.process.getOutputStream().close();
                    this.process.getErrorStream().close();
                } catch (Exception e) {
                }
                this.process.destroy();
                this.process.destroyForcibly();
            }
        }
    }

    @Override
    public Inquiry getInquiry() {
        File execDir = new File("exec.WIN");
        File pipeDir = new File(execDir, "winPipe");
        File execFile = new File(pipeDir, "winPipe.exe");
        try {
            // A missing or non-executable helper gives null without starting a process.
            if (!execFile.isFile() || !execFile.canExecute()) {
                return null;
            }

        } catch (Exception e) {
            return null;
        }

        String execPath = execFile.getAbsolutePath();
        if (execPath == null || execPath.isEmpty()) {
            return null;
        }

        Inquiry inquiry = null;

        BufferedReader reader = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(execPath, PIPE_NAME);
            Process process = builder.start();

            synchronized (this) {
                // The helper is stored under the lock before the blocking read, so stop on another
                // thread can destroy it.
                this.process = process;
            }

            InputStream inpStream = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inpStream));
            // Blocks until the helper prints a line or closes its output.
            String line = reader.readLine();
            if (line != null && !line.isEmpty()) {
                inquiry = Inquiry.parseInquiry(line);
            }

            // A parsed inquiry is still discarded if the helper does not exit within 1000 ms or
            // exits nonzero.
            boolean isEnd = process.waitFor(WAIT_TIME, TimeUnit.MILLISECONDS);
            if (!isEnd) {
                try {
                    process.getInputStream().close();
                    process.getOutputStream().close();
                    process.getErrorStream().close();
                } catch (Exception e) {
                }
                process.destroy();
                process.destroyForcibly();
                return null;
            }

            int endCode = process.exitValue();
            if (endCode != 0) {
                return null;
            }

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

}
