package jalvazo.app.icon.web;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.scene.web.WebView;

/**
 * Creates web views with their engines ahead of use, so that the first one opens quickly (FX thread).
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

    private final Deque<WebView> webViews;

    private WebEngineFactory() {
        this.webViews = new ArrayDeque<>();
    }

    public void touchAllWebEngines() {
        while (this.webViews.size() < NUM_ENGINES) {
            this.webViews.add(new WebView());
        }
    }

    /** A web view made ahead, with its engine (or a new one); must be called on the FX thread. */
    public WebView getWebView() {
        WebView webView = this.webViews.poll();
        return webView == null ? new WebView() : webView;
    }
}
