package jalvazo.app.timer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.util.Duration;

/**
 * A periodic timer on the FX thread: once started, each registered action runs every second.
 */
public final class NLFXTimer {

    private static final double PERIOD_SEC = 1.0;

    private static final NLFXTimer INSTANCE = new NLFXTimer();

    public static NLFXTimer getInstance() {
        return INSTANCE;
    }

    private final Map<Object, Runnable> actions;

    private Timeline timeline;

    private NLFXTimer() {
        this.actions = new LinkedHashMap<>();
        this.timeline = null;
    }

    /**
     * Starts the timer (once); may be called off the FX thread after the toolkit is up.
     */
    public synchronized void start() {
        if (this.timeline != null) {
            return;
        }

        this.timeline = new Timeline(new KeyFrame(Duration.seconds(PERIOD_SEC), event -> this.runActions()));
        this.timeline.setCycleCount(Animation.INDEFINITE);

        Timeline timeline = this.timeline;
        Platform.runLater(() -> timeline.play());
    }

    /**
     * Registers the action under the key, replacing the one the key had.
     */
    public synchronized void addAction(Object key, Runnable action) {
        if (key == null || action == null) {
            return;
        }

        this.actions.put(key, action);
    }

    public synchronized void removeAction(Object key) {
        if (key == null) {
            return;
        }

        this.actions.remove(key);
    }

    private void runActions() {
        List<Runnable> runnables;
        synchronized (this) {
            runnables = new ArrayList<>(this.actions.values());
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
