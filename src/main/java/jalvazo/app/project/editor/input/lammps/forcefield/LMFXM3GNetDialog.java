/*
 * Builds an information dialog about the M3GNet driver and, if the user chooses Browse, opens the
 * project page in the system web browser. The constructor builds the Alert once through
 * createAlert, and showAndBrowse then shows it modally and acts on the button that closed it.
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

public final class LMFXM3GNetDialog {

    /**
     * Kept as one shared instance because showAndBrowse compares the chosen button by identity;
     * the YES data lets the button bar place it as the affirmative action.
     */
    private static final ButtonType BUTTON_TYPE_BROWSE = new ButtonType("Browse", ButtonBar.ButtonData.YES);

    private static final String M3G_URL = "https://github.com/materialsvirtuallab/m3gnet";

    private static final double TEXTAREA_WIDTH = 620.0;

    private static final double TEXTAREA_HEIGHT = 180.0;

    private Alert alert;

    protected LMFXM3GNetDialog() {
        this.alert = this.createAlert();
    }

    private Alert createAlert() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);

        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setResizable(false);

        // The same text serves as window title and header, so both show the driver name.
        String title = "M3GNet";
        alert.setTitle(title);
        alert.setHeaderText(title);

        DialogPane dialogPane = alert.getDialogPane();
        // The INFORMATION alert's default OK button is removed so that only Browse and Close
        // remain.
        dialogPane.getButtonTypes().clear();
        dialogPane.getButtonTypes().addAll(LMFXM3GNetDialog.BUTTON_TYPE_BROWSE, ButtonType.CLOSE);

        TextArea textArea = new TextArea();
        textArea.setEditable(false);
        // Wrapping is off so each appended line, the long citation included, stays on one row and
        // the area scrolls sideways instead.
        textArea.setWrapText(false);
        textArea.setPrefWidth(LMFXM3GNetDialog.TEXTAREA_WIDTH);
        textArea.setPrefHeight(LMFXM3GNetDialog.TEXTAREA_HEIGHT);
        textArea.setStyle("-fx-font-family: monospace");
        // Each text line is followed by System.lineSeparator, so line ends are native; the leading
        // separator leaves an empty first row.
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" This is the driver of `M3GNet' <" + LMFXM3GNetDialog.M3G_URL + ">,");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" a universal interatomic potential for materials based on graph neural networks");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" with three-body interactions.");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" This driver is developed by Northwind Labs Corp <https://www.northwind-labs.example>.");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" Before you use this driver, you have to install python and m3gnet.");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" NOTE:");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   1) the units must be metal");
        textArea.appendText(System.lineSeparator());
        textArea.appendText("   2) cannot use MPI parallelization, only OpenMP");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" CITE for M3GNet:");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" Chi Chen, and Shyue Ping Ong. \"A Universal Graph Deep Learning Interatomic Potential for the Periodic Table.\"");
        textArea.appendText(System.lineSeparator());
        textArea.appendText(" arXiv preprint [arXiv:2202.02450](https://arxiv.org/abs/2202.02450) (2022).");
        textArea.appendText(System.lineSeparator());

        // Deferred to a later pulse on the FX application thread so the reset runs after the
        // appended text and layout take effect, leaving the view at its top-left corner rather
        // than where appending left it.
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

        // showAndWait blocks until the dialog closes; an empty result or any button other than
        // Browse ends the method with no further action.
        Optional<ButtonType> optional = this.alert.showAndWait();
        if (optional == null || (!optional.isPresent())) {
            return;
        }

        ButtonType btnType = optional.get();
        // Identity comparison works because the pane holds this very BUTTON_TYPE_BROWSE instance
        // and hands it back as the result.
        if (btnType == null || btnType != LMFXM3GNetDialog.BUTTON_TYPE_BROWSE) {
            return;
        }

        try {
            // Where desktop integration or the browse action is missing, the method just returns;
            // any exception from building the URI or launching the browser is printed and not
            // rethrown, so the caller never sees it.
            if (!Desktop.isDesktopSupported()) {
                return;
            }

            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                return;
            }

            URI uri = new URI(LMFXM3GNetDialog.M3G_URL);
            desktop.browse(uri);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
