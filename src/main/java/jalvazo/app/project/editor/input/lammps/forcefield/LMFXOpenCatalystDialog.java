/*
 * Builds an information dialog for the Open Catalyst 2020 driver, listing its setup needs, four
 * usage limits and a citation, and offers a Browse button that opens the project page in the
 * system browser. The constructor builds the Alert once through createAlert; showAndBrowse shows
 * it modally, waits for the user, and launches the browser only when Browse closed the dialog.
 * Browser support is checked before use, and a failure is printed rather than passed to the
 * caller.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.app.NLFXMain;

import java.awt.Desktop;
import java.net.URI;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

public final class LMFXOpenCatalystDialog {

    /**
     * A single static instance, so the result of showAndWait can be matched to it by reference;
     * YES data marks it as the affirmative button for button bar ordering.
     */
    private static final ButtonType BUTTON_TYPE_BROWSE = new ButtonType("Browse", ButtonBar.ButtonData.YES);

    private static final String OC20_URL = "https://github.com/Open-Catalyst-Project/ocp";

    /**
     * Larger than the M3GNet dialog's area to fit the longer notes and citation; lines past this
     * width scroll horizontally because wrapping is off.
     */
    private static final double TEXTAREA_WIDTH = 700.0;

    private static final double TEXTAREA_HEIGHT = 200.0;

    private Alert alert;

    protected LMFXOpenCatalystDialog() {
        this.alert = this.createAlert();
    }

    private Alert createAlert() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);

        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        // Not resizable, so the preferred text area size fixes the dialog size and long text is
        // reached by scrolling.
        alert.setResizable(false);

        String title = "Open Catalyst 2020";
        alert.setTitle(title);
        alert.setHeaderText(title);

        DialogPane dialogPane = alert.getDialogPane();
        // Clearing first drops the default OK button of an INFORMATION alert, leaving exactly
        // Browse and Close.
        dialogPane.getButtonTypes().clear();
        dialogPane.getButtonTypes().addAll(LMFXOpenCatalystDialog.BUTTON_TYPE_BROWSE, ButtonType.CLOSE);

        TextArea textArea = new TextArea();
        textArea.setEditable(false);
        textArea.setWrapText(false);
        textArea.setPrefWidth(LMFXOpenCatalystDialog.TEXTAREA_WIDTH);
        textArea.setPrefHeight(LMFXOpenCatalystDialog.TEXTAREA_HEIGHT);
        textArea.setStyle("-fx-font-family: monospace");
        // Lines are written one appendText call at a time, each ended by System.lineSeparator; the
        // first separator gives a blank top row.
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" This is the driver of `Open Catalyst 2020' <" + LMFXOpenCatalystDialog.OC20_URL + ">,");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" which contains a state-of-the-art Graph Neural Network Potential as the S2EF task.");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" This driver is developed by Northwind Labs Corp <https://www.northwind-labs.example>.");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" Before you use this driver, you have to install python3 and ocp-models.");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" NOTE:");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   1) the units must be metal");
        textArea.appendText(System.lineSeparator());
        // The four numbered notes are shown verbatim to the user; nothing in this class enforces
        // them on the generated input.
        textArea.appendText("   2) the X and Y-axis are periodic, but Z-axis is NOT periodic");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   3) cannot use MPI parallelization, only OpenMP or GPU");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   4) cannot calculate virial pressure");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" CITE for Open Catalyst 2020:");
        textArea.appendText(System.lineSeparator());
        // The citation is laid out as a BibTeX entry so it can be copied out of the read-only area
        // as it stands; braces and asterisks are literal text.
        textArea.appendText(" @article{ocp_dataset,");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("     author = {Chanussot*, Lowik and Das*, Abhishek and Goyal*, Siddharth and Lavril*, Thibaut and Shuaibi*, Muhammed and Riviere, Morgane and Tran, Kevin and Heras-Domingo, Javier and Ho, Caleb and Hu, Weihua and Palizhati, Aini and Sriram, Anuroop and Wood, Brandon and Yoon, Junwoong and Parikh, Devi and Zitnick, C. Lawrence and Ulissi, Zachary},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("     title = {Open Catalyst 2020 (OC20) Dataset and Community Challenges},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("     journal = {ACS Catalysis},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("     year = {2021},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("     doi = {10.1021/acscatal.0c04525},");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" }");
        textArea.appendText(System.lineSeparator());

        // Run later on the FX application thread so scrolling resets after the content is laid
        // out; otherwise the view may stay where the appended text left it rather than at the
        // top-left.
        Platform.runLater(() -> {
            textArea.setScrollTop(0.0);
            textArea.setScrollLeft(0.0);
        });

        dialogPane.setContent(new BorderPane(textArea));

        return alert;
    }

    protected void showAndBrowse() {
        if (this.alert == null) {
            return;
        }

        // Blocks until the dialog closes; a missing result or any button but Browse returns
        // without opening anything.
        Optional<ButtonType> optional = this.alert.showAndWait();
        if (optional == null || (!optional.isPresent())) {
            return;
        }

        ButtonType btnType = optional.get();
        // Reference comparison suffices because the dialog pane returns the exact ButtonType
        // instance that was added to it.
        if (btnType == null || btnType != LMFXOpenCatalystDialog.BUTTON_TYPE_BROWSE) {
            return;
        }

        // Desktop support and the BROWSE action are both checked first, since Desktop.browse
        // cannot work without them; any exception, such as a URI syntax or launch error, is
        // printed to standard error.
        try {
            if (!Desktop.isDesktopSupported()) {
                return;
            }

            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                return;
            }

            URI uri = new URI(LMFXOpenCatalystDialog.OC20_URL);
            desktop.browse(uri);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
