/*
 * Opens a separate Debug window, owned by the main stage when there is one, showing the captured
 * console text in a 640 by 400 area that keeps refreshing.
 */
package jalvazo.app.debug;

import jalvazo.app.NLFXMainController;

import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * A window with the captured output.
 */
public class NLFXDebugDialog {

    private NLFXDebugFactory factory;

    private NLFXMainController controller;

    protected NLFXDebugDialog(NLFXDebugFactory factory, NLFXMainController controller) {
        this.factory = factory;
        this.controller = controller;
    }

    public void show() {
        Stage stage = new Stage();
        stage.setTitle("Debug");
        if (this.controller != null && this.controller.getStage() != null) {
            stage.initOwner(this.controller.getStage());
        }

        // Each call to show makes a new text area with its own refresh timer.
        stage.setScene(new Scene(this.factory.createTextArea(), 640.0, 400.0));
        stage.show();
    }
}
