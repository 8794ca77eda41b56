package jalvazo.com.jsme;

import jalvazo.app.icon.web.WebEngineFactory;

import java.net.URL;
import java.util.function.Consumer;

import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

/**
 * Makes molecule views: a WebView on the page jsme.html over the JSME editor.
 */
public final class JSMEViewFactory {

    private static JSMEViewFactory instance = null;

    public static JSMEViewFactory getInstance() {
        if (instance == null) {
            instance = new JSMEViewFactory();
        }

        return instance;
    }

    private JSMEViewFactory() {
    }

    /**
     * Must be called on the FX thread; onReady (may be null) runs once the editor has loaded.
     * A WebView's engine is its own, so the factory hands out a web view with its engine.
     */
    public JSMEView createView(Consumer<JSMEView> onReady) {
        WebView webView = WebEngineFactory.getInstance().getWebView();
        WebEngine webEngine = webView.getEngine();

        JSMEView jsmeView = new JSMEView(webView);
        jsmeView.setWebEngine(webEngine);

        // the page holds the bridge weakly: the WebView keeps it alive
        Bridge bridge = new Bridge(jsmeView, onReady);
        webView.getProperties().put(Bridge.class, bridge);

        webEngine.getLoadWorker().stateProperty().addListener((o, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                ((JSObject) webEngine.executeScript("window")).setMember("bridge", bridge);
                webEngine.executeScript("if (jsmeApplet) notify('ready');");
            }
        });

        URL url = JSMEViewFactory.class.getResource("jsme.html");
        if (url != null) {
            webEngine.load(url.toExternalForm());
        }

        return jsmeView;
    }

    /** Called from the page's script. */
    public static final class Bridge {

        private final JSMEView jsmeView;

        private final Consumer<JSMEView> onReady;

        private Bridge(JSMEView jsmeView, Consumer<JSMEView> onReady) {
            this.jsmeView = jsmeView;
            this.onReady = onReady;
        }

        public void ready() {
            if (this.onReady != null) {
                this.onReady.accept(this.jsmeView);
            }
        }

        public void structureModified() {
            this.jsmeView.structureModified();
        }
    }
}
