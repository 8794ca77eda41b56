package jalvazo.app.license;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.com.license.HostData;
import jalvazo.com.license.License;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TextArea;

/**
 * Asks the licence off the FX thread; when a licence file is there but not accepted, shows the
 * host's name, code and user to send for a licence request. The program goes on either way.
 */
public final class NLFXLicenseChecker {

    private static NLFXLicenseChecker instance = null;

    /**
     * The alert is owned by the main window (NLFXMain), so the controller is not kept.
     */
    public static synchronized NLFXLicenseChecker getInstance(NLFXMainController controller) {
        if (instance == null) {
            instance = new NLFXLicenseChecker();
        }

        return instance;
    }

    private NLFXLicenseChecker() {
    }

    public void checkLicenseLazy() {
        Thread thread = new Thread(() -> {
            License license = License.getInstance();
            if (license == null || !license.isAvailable() || license.isAccepted()) {
                return;
            }

            HostData hostData = HostData.getInstance();
            String text = new StringBuilder()
                    .append("Host name: ").append(hostData.getName()).append(System.lineSeparator())
                    .append("Host code: ").append(hostData.getCode()).append(System.lineSeparator())
                    .append("User: ").append(hostData.getUser()).toString();

            Platform.runLater(() -> {
                Alert alert = new Alert(AlertType.INFORMATION);
                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);
                alert.setHeaderText("The licence file is not accepted." + System.lineSeparator()
                        + "To request a licence, send the following.");

                TextArea textArea = new TextArea(text);
                textArea.setEditable(false);
                textArea.setPrefRowCount(3);
                alert.getDialogPane().setContent(textArea);
                alert.show();
            });
        });
        thread.setDaemon(true);
        thread.start();
    }
}
