/*
 * A lazily created singleton that holds one optional callback and applies it to each dialog passed
 * to initializeDialog. Setting a new callback replaces the old one, and passing null removes it.
 */
package jalvazo.atoms.viewer.operation.dialog;

import java.util.function.Consumer;

import javafx.scene.control.Dialog;

/**
 * The dialogs that the project view opens pass themselves through this initializer.
 */
public final class AtomsDialogInitializer {

    private static AtomsDialogInitializer instance = null;

    public static AtomsDialogInitializer getInstance() {
        if (instance == null) {
            instance = new AtomsDialogInitializer();
        }

        return instance;
    }

    private Consumer<Dialog<?>> dialogInitializing;

    private AtomsDialogInitializer() {
        this.dialogInitializing = null;
    }

    public void setDialogInitializing(Consumer<Dialog<?>> dialogInitializing) {
        this.dialogInitializing = dialogInitializing;
    }

    /**
     * A dialog passed before any callback is set is left as it is. The callback is not applied to
     * it later.
     */
    public void initializeDialog(Dialog<?> dialog) {
        if (this.dialogInitializing != null) {
            this.dialogInitializing.accept(dialog);
        }
    }
}
