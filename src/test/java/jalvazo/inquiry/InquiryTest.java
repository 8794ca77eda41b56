/*
 * Tests the inquiry text protocol in two ways. One checks how single request lines are parsed into
 * Inquiry objects. The other makes a full round trip: InquiryManager reads a request from the
 * /tmp/nanolaboIn FIFO, and InquiryDonor writes the answer to the /tmp/nanolaboOut FIFO. The pipe
 * test needs the Unix mkfifo command and runs under a separate-thread timeout, so a FIFO open that
 * blocks fails the test instead of hanging it.
 */
package jalvazo.inquiry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.inquiry.donor.InquiryDonor;
import jalvazo.inquiry.event.Inquiry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class InquiryTest {

    @Test
    void parsesLines() {
        assertNull(Inquiry.parseInquiry(null));
        // Blank input and the #exit line both give null, while a path padded with spaces still
        // parses into an inquiry.
        assertNull(Inquiry.parseInquiry("   "));
        assertNull(Inquiry.parseInquiry(" #exit "));
        assertNotNull(Inquiry.parseInquiry(" pseudo/H.upf "));
        // Without a main window nothing is shown, so there is no answer.
        assertNull(Inquiry.parseInquiry("pseudo/H.upf").execute(null));
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void inquiryThroughThePipesGetsItsAnswer() throws Exception {
        File outPipe = new File("/tmp/nanolaboOut");
        outPipe.delete();
        // Exit code 0 means the out FIFO now exists with owner-only read and write mode; the
        // delete just before keeps a leftover file from making mkfifo fail.
        assertEquals(0, new ProcessBuilder("mkfifo", "-m", "600", outPipe.getPath()).start().waitFor());
        try {
            // No reader: the answer is dropped without blocking.
            long start = System.currentTimeMillis();
            InquiryDonor.getInstance().setResult("dropped");
            assertTrue(System.currentTimeMillis() - start < 3000L);

            // The reader opens the out FIFO on another thread, because opening a FIFO for reading
            // blocks until a writer opens it too; any failure comes back as text so the equality
            // check prints it.
            CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
                try (BufferedReader reader = new BufferedReader(new FileReader(outPipe))) {
                    return reader.readLine();
                } catch (Exception e) {
                    return e.toString();
                }
            });

            // A stale FIFO must go first: a writer opening it would wait on it forever.
            new File("/tmp/nanolaboIn").delete();
            InquiryManager.getInstance().start(null);
            writeInquiry("no-such-file.xyz");
            // A file that cannot be read is answered with #error; the 10 second bound keeps a
            // missing answer from waiting for the whole test timeout.
            assertEquals("#error", answer.get(10L, TimeUnit.SECONDS));

        } finally {
            // stop runs on its own thread and gets 5 seconds, so a hang inside stop shows as a
            // failed assertion rather than a stuck test.
            Thread stopper = new Thread(() -> InquiryManager.getInstance().stop());
            stopper.start();
            stopper.join(5000L);
            outPipe.delete();
            assertFalse(stopper.isAlive(), "stop must not block");
        }
    }

    /**
     * Writes once the acceptor has made its FIFO (opening without CREATE never makes a file).
     */
    private static void writeInquiry(String line) throws Exception {
        // Retries every 100 ms for up to 10 seconds; each failed open before the FIFO exists
        // throws, and after the deadline that exception is rethrown to the caller.
        long end = System.currentTimeMillis() + 10000L;
        while (true) {
            try (OutputStream out = Files.newOutputStream(new File("/tmp/nanolaboIn").toPath(), StandardOpenOption.WRITE)) {
                out.write((line + "\n").getBytes());
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100L);
            }
        }
    }
}
