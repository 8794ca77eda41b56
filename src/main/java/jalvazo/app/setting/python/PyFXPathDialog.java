/*
 * Dialog that shows, for each environment in ENVS, the python folder and the command stored in
 * PythonPath, and saves the edits on OK. An event filter on OK calls setProperties, which refuses
 * to save when any folder is blank; it then keeps the dialog open and shows an error. Cancel saves
 * nothing.
 */
package jalvazo.app.setting.python;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.com.path.PythonPath;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.DirectoryChooser;

/**
 * Edits the folder and the command of the python of each environment (PythonPath).
 */
public class PyFXPathDialog {

    /**
     * The order here is the row order; index i is shared with pathFields and commandFields.
     */
    static final String[] ENVS = new String[] { "oc20", "m3gnet" };

    private NLFXMainController mainController;

    private Dialog<ButtonType> dialog;

    /**
     * Parallel to ENVS and commandFields by index.
     */
    final TextField[] pathFields;

    final TextField[] commandFields;

    public PyFXPathDialog(NLFXMainController mainController) {
        this.mainController = mainController;
        this.pathFields = new TextField[ENVS.length];
        this.commandFields = new TextField[ENVS.length];

        GridPane pane = new GridPane();
        pane.setHgap(8.0);
        pane.setVgap(8.0);
        // Row 0 is the header; the blank label sits above the Browse column.
        pane.addRow(0, new Label("environment"), new Label("folder of python"), new Label(""), new Label("command"));
        for (int i = 0; i < ENVS.length; i++) {
            PythonPath pythonPath = PythonPath.getInstance(ENVS[i]);
            // A null stored path is shown as an empty field, which OK then refuses.
            this.pathFields[i] = new TextField(pythonPath.getPath() == null ? "" : pythonPath.getPath());
            this.pathFields[i].setPrefColumnCount(30);
            this.commandFields[i] = new TextField(pythonPath.getCommand());
            this.commandFields[i].setPrefColumnCount(8);

            TextField pathField = this.pathFields[i];
            Button browseButton = new Button("Browse");
            // The per-row local is captured so each Browse button fills its own row's field.
            browseButton.setOnAction(event -> this.browseFolder(pathField));
            // Row i + 1 because row 0 holds the header.
            pane.addRow(i + 1, new Label(ENVS[i]), pathField, browseButton, this.commandFields[i]);
        }

        this.dialog = new Dialog<>();
        this.dialog.setTitle("Python");
        this.dialog.setHeaderText("Python of each environment");
        this.dialog.getDialogPane().setContent(pane);
        this.dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        NLFXMain.initializeStyleSheets(this.dialog);
        NLFXMain.initializeDialogOwner(this.dialog);

        // OK with an empty folder is refused, and the dialog stays open.
        Node okButton = this.dialog.getDialogPane().lookupButton(ButtonType.OK);
        // A filter runs before the dialog's own OK handling, so consuming the event keeps the
        // dialog open; when setProperties succeeds, the values are already saved.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!this.setProperties()) {
                event.consume();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setHeaderText("The folder of python is empty.");
                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);
                alert.showAndWait();
            }
        });
    }

    private void browseFolder(TextField pathField) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Folder of python");
        // Starts the chooser in the typed folder only when it exists; new File("") for an empty
        // field is not a folder.
        File dir = new File(pathField.getText().trim());
        if (dir.isDirectory()) {
            chooser.setInitialDirectory(dir);
        }

        // Uses the dialog's window as owner, which exists because Browse is only reachable while
        // the dialog is shown.
        File selected = chooser.showDialog(this.dialog.getDialogPane().getScene().getWindow());
        if (selected != null) {
            pathField.setText(selected.getAbsolutePath());
        }
    }

    public void showAndSetProperties() {
        // The returned button is ignored; saving happens in the OK filter.
        this.dialog.showAndWait();
    }

    /**
     * Saves the folders and commands; false, saving nothing, when a folder is empty.
     */
    boolean setProperties() {
        // Every folder is checked before any is written, so a refused OK leaves PythonPath
        // untouched.
        for (TextField pathField : this.pathFields) {
            if (pathField.getText() == null || pathField.getText().trim().isEmpty()) {
                return false;
            }
        }

        for (int i = 0; i < ENVS.length; i++) {
            // The path is saved as typed, untrimmed, even though the check trims it; the command
            // is saved with no check at all.
            PythonPath.getInstance(ENVS[i]).setPath(this.pathFields[i].getText());
            PythonPath.getInstance(ENVS[i]).setCommand(this.commandFields[i].getText());
        }

        return true;
    }
}
