package jalvazo.app.debug;

import jalvazo.app.NLFXMainController;

import javafx.scene.Node;

/**
 * The captured output as a node for the main window.
 */
public class NLFXDebugPane {

    private NLFXDebugFactory factory;

    protected NLFXDebugPane(NLFXDebugFactory factory, NLFXMainController controller) {
        this.factory = factory;
    }

    public Node getContent() {
        return this.factory.createTextArea();
    }
}
