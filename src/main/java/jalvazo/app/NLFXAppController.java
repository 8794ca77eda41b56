package jalvazo.app;

import javafx.fxml.Initializable;

/**
 * Base of the FXML controllers; mainController may be null.
 */
public abstract class NLFXAppController implements Initializable {

    protected NLFXMainController mainController;

    protected NLFXAppController(NLFXMainController mainController) {
        this.mainController = mainController;
    }

    public NLFXMainController getMainController() {
        return this.mainController;
    }
}
