/*
 * Wraps a given display node in a BorderPane and, once a WebEngine is attached, bridges Java calls
 * to the functions getSmiles, getMolfile, setMolfile and clear defined on the loaded page's
 * JavaScript window object. Each bridge method first checks that an engine is attached, looks up
 * window through executeScript, and calls the named function through JSObject, printing and
 * swallowing any failure. Structure change notifications go through structureModified to a single
 * replaceable listener.
 */
package jalvazo.com.jsme;

import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.util.Callback;

import netscape.javascript.JSObject;

public final class JSMEView extends BorderPane {

    /**
     * Null until setWebEngine is called; while it is null every page-facing method does nothing or
     * returns null.
     */
    private WebEngine webEngine;

    /**
     * Single listener: setting a new one replaces the old, and null turns notification off.
     */
    private StructureModified onStructureModified;

    /**
     * Construction is limited to this package because the class is final and the constructor
     * protected; the node is shown in the center and must not be null, while the engine is
     * supplied afterwards.
     */
    protected JSMEView(Node viewNode) {
        super();

        if (viewNode == null) {
            throw new IllegalArgumentException("viewNode is null.");
        }

        super.setCenter(viewNode);

        this.webEngine = null;
        this.onStructureModified = null;
    }

    protected void setWebEngine(WebEngine webEngine) {
        this.webEngine = webEngine;
    }

    public void reload() {
        if (this.webEngine != null) {
            this.webEngine.reload();
        }
    }

    public void setCreatePopupHandler(Callback<PopupFeatures, WebEngine> handler) {
        if (this.webEngine != null) {
            this.webEngine.setCreatePopupHandler(handler);
        }
    }

    /**
     * Forwards to the registered listener; nothing happens when none is set.
     */
    public void structureModified() {
        if (this.onStructureModified != null) {
            this.onStructureModified.onStructureModified();
        }
    }

    public void setOnStructureModified(StructureModified onStructureModified) {
        this.onStructureModified = onStructureModified;
    }

    /**
     * Returns the page's getSmiles result as text, or null when no engine is attached, window is
     * not a JSObject, the function returns null, or the call throws.
     */
    public String getSmiles() {
        if (this.webEngine == null) {
            return null;
        }

        try {
            Object obj = this.webEngine.executeScript("window");
            if (!(obj instanceof JSObject)) {
                return null;
            }

            JSObject window = (JSObject) obj;

            Object smiles = window.call("getSmiles");
            return smiles == null ? null : smiles.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getMolfile() {
        if (this.webEngine == null) {
            return null;
        }

        try {
            Object obj = this.webEngine.executeScript("window");
            if (!(obj instanceof JSObject)) {
                return null;
            }

            JSObject window = (JSObject) obj;

            Object molfile = window.call("getMolfile");
            return molfile == null ? null : molfile.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null or empty data is ignored rather than sent, so this cannot blank the editor; clear does
     * that.
     */
    public void setMolfile(String data) {
        if (this.webEngine == null) {
            return;
        }

        if (data == null || data.isEmpty()) {
            return;
        }

        try {
            Object obj = this.webEngine.executeScript("window");
            if (!(obj instanceof JSObject)) {
                return;
            }

            JSObject window = (JSObject) obj;

            window.call("setMolfile", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        if (this.webEngine == null) {
            return;
        }

        try {
            Object obj = this.webEngine.executeScript("window");
            if (!(obj instanceof JSObject)) {
                return;
            }

            JSObject window = (JSObject) obj;

            window.call("clear");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
