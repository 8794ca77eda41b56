/*
 * JavaFX entry point for the application. main() configures log4j from a properties file beside
 * this class and launches the application. init() prepares log files, temporary and copied files,
 * binaries, the proxy and the SSH servers before any window exists. start() loads the FXML main
 * window, wires up the controller, shows the stage and starts background services. The static
 * mainStage, set at the top of start(), is shared with the static helpers, so dialogs created
 * anywhere get the main window as owner along with the common stylesheets.
 */
package jalvazo.app;

import jalvazo.app.debug.NLFXDebugDialog;
import jalvazo.app.debug.NLFXDebugFactory;
import jalvazo.app.debug.NLFXDebugPane;
import jalvazo.app.explorer.NLFXExplorer;
import jalvazo.app.icon.web.WebEngineFactory;
import jalvazo.app.license.NLFXLicenseChecker;
import jalvazo.app.macos.MacOSDequarantiner;
import jalvazo.app.ssh.OfflineDownloader;
import jalvazo.app.timer.NLFXTimer;
import jalvazo.app.upgrade.UpgradeChecker;
import jalvazo.atoms.viewer.operation.dialog.AtomsDialogInitializer;
import jalvazo.com.duplex.DuplexMonitor;
import jalvazo.com.env.Environments;
import jalvazo.com.proxy.ProxyServer;
import jalvazo.inquiry.InquiryManager;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.log4j.PropertyConfigurator;

public final class NLFXMain extends Application {

    /**
     * Null until start() runs; a dialog passed to initializeDialogOwner before then gets no owner.
     */
    private static Stage mainStage = null;

    public static void initializeStyleSheets(Scene scene) {
        List<String> stylesheets = (scene == null) ? null : scene.getStylesheets();

        if (stylesheets != null) {
            NLFXAppUtil.initializeDefaultStyleSheets(stylesheets);
        }
    }

    public static void initializeStyleSheets(Parent parent) {
        List<String> stylesheets = (parent == null) ? null : parent.getStylesheets();

        if (stylesheets != null) {
            NLFXAppUtil.initializeDefaultStyleSheets(stylesheets);
        }
    }

    /**
     * Every dialog gets the default sheets. An Alert also gets the error or normal dialog sheet
     * appended after them, and other dialogs get nothing more.
     */
    public static void initializeStyleSheets(Dialog<?> dialog) {
        DialogPane dialogPane = (dialog == null) ? null : dialog.getDialogPane();
        if (dialogPane == null) {
            return;
        }

        List<String> stylesheets = dialogPane.getStylesheets();
        if (stylesheets == null) {
            return;
        }

        NLFXAppUtil.initializeDefaultStyleSheets(stylesheets);

        if (dialog instanceof Alert) {
            if (((Alert) dialog).getAlertType() == Alert.AlertType.ERROR) {
                NLFXAppUtil.initializeDialogStyleSheets(stylesheets, true);
            } else {
                NLFXAppUtil.initializeDialogStyleSheets(stylesheets, false);
            }
        }
    }

    public static void initializeTitleBarIcon(Stage stage) {
        NLFXAppUtil.initializeTitleBarIcon(stage);
    }

    /**
     * setOnShowing replaces any handler already set on the dialog. If the main window is
     * minimized, it is restored as the dialog appears, so the owned dialog does not stay hidden
     * with it.
     */
    public static void initializeDialogOwner(Dialog<?> dialog) {
        if (dialog == null) {
            return;
        }

        if (mainStage != null) {
            dialog.initOwner(mainStage);

            dialog.setOnShowing(event -> {
                if (mainStage.isIconified()) {
                    mainStage.setIconified(false);
                }
            });
        }
    }

    /**
     * Log files are set up first so the console output that follows goes to them. Temporary files
     * are deleted before files are copied and binaries are prepared. The SSH step comes last and
     * returns without waiting, because job listing runs on its own thread.
     */
    @Override
    public void init() {
        InitUtilLogFiles.setLogFiles();
        System.out.println(">>> Initialize NanoLabo [" + LocalDateTime.now() + "]");

        NLFXTimer.getInstance().start();

        DuplexMonitor.initialize();

        Environments.keepInitLanguage();
        Locale.setDefault(Locale.ENGLISH);
        Environments.getTempFiles().deleteTemporaryFiles();

        InitUtilCopyFiles.copyFiles();
        InitUtilLinuxBinaries.prepareLinuxBinaries();
        InitUtilBinaryPath.setBinaryPath();

        ProxyServer.getInstance().initialize();
        InitUtilSSHServers.initializeSSHServers();
    }

    @Override
    public void start(Stage stage) {
        System.out.println(">>> Start NanoLabo [" + LocalDateTime.now() + "]");

        try {
            // Assigned before anything else so that dialogs created during the rest of start() can
            // be owned by the main window.
            mainStage = stage;

            WebEngineFactory.getInstance().touchAllWebEngines();

            NLFXMainController controller = new NLFXMainController();
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("NLFXMain.fxml"));
            fxmlLoader.setController(controller);

            Parent root = fxmlLoader.load();
            Scene scene = new Scene(root);
            // Sets Modena as the base theme; the application sheets added next are applied on top
            // of it at scene level.
            setUserAgentStylesheet("MODENA");

            initializeStyleSheets(scene);

            mainStage.setScene(scene);

            controller.setStage(mainStage);
            controller.setExplorer(new NLFXExplorer(controller));

            // Each dialog handed over by the atoms viewer is styled, given the main window as
            // owner and placed onto a tab by the controller, in that order.
            AtomsDialogInitializer.getInstance().setDialogInitializing(dialog -> {
                if (dialog != null) {
                    initializeStyleSheets(dialog);
                    initializeDialogOwner(dialog);
                    controller.putDialogOntoTab(dialog);
                }
            });

            // The inquiry manager starts only when the duplex state is present and false; a null
            // or empty result skips it.
            Optional<Boolean> duplex = DuplexMonitor.getInstance().getDuplex();
            if (duplex != null && duplex.isPresent()) {
                if (!duplex.get().booleanValue()) {
                    InquiryManager.getInstance().start(controller);
                }
            }

            initializeTitleBarIcon(mainStage);

            mainStage.show();

            // debug structure
            if (Environments.getDebug().isDebugDialog()) {

                NLFXDebugDialog debugDialog = NLFXDebugFactory.getInstance().getDialog(controller);
                if (debugDialog != null) {
                    debugDialog.show();
                }

            } else if (Environments.getDebug().isDebugPane()) {

                NLFXDebugPane debugPane = NLFXDebugFactory.getInstance().getPane(controller);
                Node debugNode = (debugPane == null) ? null : debugPane.getContent();

                // The debug pane is placed only when the FXML root is a BorderPane; a null pane or
                // null content clears the right region instead.
                if (root instanceof BorderPane) {
                    ((BorderPane) root).setRight(debugNode);
                }
            }

            if (Environments.isMac()) {
                MacOSDequarantiner dequarantiner = MacOSDequarantiner.getInstance();
                if (dequarantiner != null && dequarantiner.isQuarantined()) {
                    dequarantiner.dequarantine();
                }
            }

            // These services start only after the window is shown, and the files to open at
            // startup are handled last.
            OfflineDownloader.getInstance(controller).start();
            NLFXLicenseChecker.getInstance(controller).checkLicenseLazy();
            UpgradeChecker.getInstance().checkToUpgrade();

            InitUtilOpenFiles.showInitialFiles(this, controller);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        // log4j is configured before launch() so it is already in place when init() runs.
        PropertyConfigurator.configure(NLFXMain.class.getResource("log4j.properties"));
        launch(args);
        // The window has closed: threads still waiting (the inquiry pipe's) end here, and Life's callbacks run.
        System.exit(0);
    }
}
