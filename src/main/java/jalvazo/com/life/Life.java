/*
 * A lazily created singleton that registers one JVM shutdown hook when it is built. Callbacks
 * added through addOnDead run in the order they were added when the hook fires, each in its own
 * try so that one failure does not stop the rest.
 */
package jalvazo.com.life;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs callbacks once when the program ends (a JVM shutdown hook).
 */
public final class Life {

    private static Life instance = null;

    public static synchronized Life getInstance() {
        if (instance == null) {
            instance = new Life();
        }

        return instance;
    }

    private final List<Runnable> onDeads;

    private Life() {
        this.onDeads = new ArrayList<>();
        // The hook exists only once getInstance has first been called.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> this.die()));
    }

    public synchronized void addOnDead(Runnable onDead) {
        if (onDead != null) {
            this.onDeads.add(onDead);
        }
    }

    private void die() {
        List<Runnable> runnables;
        synchronized (this) {
            // Copies and clears the list under the lock, then runs the callbacks outside it. A
            // callback may therefore call addOnDead without blocking, and each callback runs at
            // most once.
            runnables = new ArrayList<>(this.onDeads);
            this.onDeads.clear();
        }

        for (Runnable runnable : runnables) {
            try {
                runnable.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
