package jalvazo.com.fx;

import javafx.application.Platform;

/**
 * Keeps only the latest request and runs it on the FX thread once sleep ms pass without a newer
 * one. One background thread (daemon or not) waits for requests.
 */
public class FXBufferedThread {

    private final long sleep;

    private Runnable request;

    private long requestTime;

    public FXBufferedThread(long sleep, boolean daemon) {
        this.sleep = Math.max(0L, sleep);
        this.request = null;
        this.requestTime = 0L;

        Thread thread = new Thread(() -> this.loop());
        thread.setDaemon(daemon);
        thread.start();
    }

    public synchronized void runLater(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        this.request = runnable;
        this.requestTime = System.currentTimeMillis();
        this.notifyAll();
    }

    private synchronized void loop() {
        while (true) {
            try {
                if (this.request == null) {
                    this.wait();
                    continue;
                }

                long rest = this.requestTime + this.sleep - System.currentTimeMillis();
                if (rest > 0L) {
                    this.wait(rest);
                    continue;
                }

                Platform.runLater(this.request);
                this.request = null;

            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
