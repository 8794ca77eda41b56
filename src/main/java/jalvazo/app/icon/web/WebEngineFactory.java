package jalvazo.app.icon.web;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.scene.web.WebEngine;

/**
 * Creates web engines ahead of use, so that the first web view opens quickly (FX thread).
 */
public final class WebEngineFactory {

    private static final int NUM_ENGINES = 2;

    private static WebEngineFactory instance = null;

    public static WebEngineFactory getInstance() {
        if (instance == null) {
            instance = new WebEngineFactory();
        }

        return instance;
    }

    private final Deque<WebEngine> engines;

    private WebEngineFactory() {
        this.engines = new ArrayDeque<>();
    }

    public void touchAllWebEngines() {
        while (this.engines.size() < NUM_ENGINES) {
            this.engines.add(new WebEngine());
        }
    }

    /** A web engine made ahead (or a new one); must be called on the FX thread. */
    public WebEngine getWebEngine() {
        WebEngine engine = this.engines.poll();
        return engine == null ? new WebEngine() : engine;
    }
}
