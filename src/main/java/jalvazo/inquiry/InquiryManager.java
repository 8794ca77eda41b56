/*
 * Runs one background loop that takes inquiries from the platform-specific acceptor, executes each
 * one against the main controller, prints the result and hands it to the donor. start begins the
 * loop, records the controller and registers stop as an on-dead callback with Life. The alive
 * flag, guarded by the instance monitor, is the shared state: start and stop set it, and the loop
 * checks it before and after each blocking read. stop also stops the acceptor so that a read
 * waiting for input can return.
 */
package jalvazo.inquiry;

import jalvazo.app.NLFXMainController;
import jalvazo.com.life.Life;
import jalvazo.inquiry.acceptor.InquiryAcceptor;
import jalvazo.inquiry.donor.InquiryDonor;
import jalvazo.inquiry.event.Inquiry;

public final class InquiryManager {

    private static InquiryManager instance = null;

    public static InquiryManager getInstance() {
        if (instance == null) {
            instance = new InquiryManager();
        }

        return instance;
    }

    private boolean alive;

    private InquiryAcceptor acceptor;

    private InquiryDonor donor;

    /**
     * Stays null until start supplies it. The loop reads it under the lock.
     */
    private NLFXMainController controller;

    private InquiryManager() {
        this.alive = false;

        this.acceptor = InquiryAcceptor.getInstance();
        if (this.acceptor == null) {
            throw new RuntimeException("acceptor is null.");
        }

        this.donor = InquiryDonor.getInstance();
        if (this.donor == null) {
            throw new RuntimeException("donor is null.");
        }

        this.controller = null;
    }

    public void start(NLFXMainController controller) {
        // The check and the set happen under one lock, so a second start does nothing and only one
        // loop thread exists.
        synchronized (this) {
            if (this.alive) {
                return;
            }

            this.alive = true;
            this.controller = controller;
        }

        // The loop runs on its own thread because getInquiry blocks until input arrives.
        Thread thread = new Thread(() -> this.executeInquiries());
        thread.start();

        Life.getInstance().addOnDead(() -> this.stop());
    }

    public void stop() {
        synchronized (this) {
            if (!this.alive) {
                return;
            }

            this.alive = false;
        }

        // Stopping the acceptor unblocks a pending getInquiry, so the loop wakes, sees alive is
        // false and returns.
        if (this.acceptor != null) {
            this.acceptor.stop();
        }
    }

    private void executeInquiries() {
        if (this.acceptor == null || this.donor == null) {
            return;
        }

        Inquiry inquiry = null;
        for (;;) {
            synchronized (this) {
                if (!this.alive) {
                    return;
                }
            }

            inquiry = this.acceptor.getInquiry();
            // A null result means no valid inquiry was read, so the loop simply tries again.
            if (inquiry == null) {
                continue;
            }

            NLFXMainController controller = null;
            synchronized (this) {
                // Alive is checked again after the blocking read because stop may have run during
                // the wait; an inquiry read at that point is dropped.
                if (!this.alive) {
                    return;
                }

                controller = this.controller;
            }

            String result = inquiry.execute(controller);
            result = result == null ? null : result.trim();
            // A null or blank result is replaced by "#error", so the donor always receives
            // non-empty text.
            if (result == null || result.isEmpty()) {
                result = "#error";
            }
            System.out.println("[Inquiry(OUT)]");
            System.out.println(result);
            System.out.println();

            // The lambda needs an effectively final copy because result is reassigned. The donor
            // runs on its own thread so the loop can go back to accepting.
            String result_ = result;
            Thread thread = new Thread(() -> this.donor.setResult(result_));
            thread.start();
        }
    }
}
