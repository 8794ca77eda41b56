/*
 * Keeps the main window's tabs, each holding in its user data either a project controller or a
 * neural-MD grand project. Project tabs are matched by project identity or by isSameProject, and
 * grand-project tabs by their absolute folder. Calls from other threads go through callOnFX or
 * runOnFX, which run the work on the FX thread and block the caller until it is done. Dialogs put
 * onto a tab are listed per tab: leaving the tab hides the shown ones and records them in
 * hiddenDialogs, and selecting the tab again reshows them. Removing a tab drops its list and its
 * hidden entries.
 */
package jalvazo.app;

import jalvazo.app.explorer.NLFXExplorer;
import jalvazo.app.grand.neuralmd.viewer.dataset.NMDFXDatasetViewerController;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.Project;
import jalvazo.project.grand.neuralmd.NMDProject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Controller of NLFXMain.fxml: the explorer at left and one tab per project or grand project.
 * Its public members may be called from any thread.
 */
public class NLFXMainController implements Initializable {

    /** Runs the supplier on the FX thread; off it, waits for the result. */
    public static <T> T callOnFX(Supplier<T> supplier) {
        // On the FX thread the supplier runs at once, because queuing it with runLater and then
        // waiting would block the very thread that has to run it.
        if (Platform.isFxApplicationThread()) {
            return supplier.get();
        }

        // The FutureTask carries the supplier's result, or what it threw, back to the waiting
        // thread.
        FutureTask<T> task = new FutureTask<>(supplier::get);
        Platform.runLater(task);

        // On interrupt the flag is restored and null is returned, and an exception from the
        // supplier is printed and also yields null, so null stands for failure as well as for a
        // null result.
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.getCause().printStackTrace();
        }

        return null;
    }

    /**
     * Like callOnFX, this blocks until the runnable has run on the FX thread.
     */
    public static void runOnFX(Runnable runnable) {
        callOnFX(() -> {
            runnable.run();
            return null;
        });
    }

    @FXML
    private BorderPane rootPane;

    @FXML
    private TabPane tabPane;

    private Stage stage;

    /**
     * Dialogs put onto each tab, in the order they were added; a dialog stays listed while it is
     * hidden by a tab switch.
     */
    private final Map<Tab, List<Dialog<?>>> tabDialogs = new HashMap<>();

    /**
     * Dialogs hidden only because their tab was left; only these are shown again when the tab
     * returns, so a dialog the user closed stays closed.
     */
    private final Set<Dialog<?>> hiddenDialogs = new HashSet<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Each selection change visits every tab's dialogs, reshowing those of the new tab and
        // hiding all others.
        this.tabPane.getSelectionModel().selectedItemProperty().addListener((o, oldTab, newTab) -> {
            this.tabDialogs.forEach((tab, dialogs) -> dialogs.forEach(dialog -> this.showDialog(dialog, tab == newTab)));

            // newTab is null when no tab is left selected, for example after the last tab is
            // removed.
            Object data = newTab == null ? null : newTab.getUserData();
            if (data instanceof NLFXProjectController) {
                ((NLFXProjectController) data).refreshMenus();
            }
        });

        this.tabPane.getTabs().addListener((ListChangeListener<Tab>) change -> {
            while (change.next()) {
                change.getRemoved().forEach(tab -> {
                    // Forgets the removed tab's dialogs, from hiddenDialogs too, so they are never
                    // reshown and the map keeps no closed tab.
                    List<Dialog<?>> dialogs = this.tabDialogs.remove(tab);
                    if (dialogs != null) {
                        this.hiddenDialogs.removeAll(dialogs);
                    }
                });
            }
        });
    }

    /** Hides a dialog of a tab that is left, and shows it again when its tab comes back. */
    private void showDialog(Dialog<?> dialog, boolean toShow) {
        if (toShow) {
            // remove returns true only for a dialog this method hid, so a dialog that was never
            // hidden this way is not shown here.
            if (this.hiddenDialogs.remove(dialog)) {
                dialog.show();
            }
            return;
        }

        // A dialog that was never shown has no scene or window yet, and is left alone.
        Window window = dialog.getDialogPane().getScene() == null ? null : dialog.getDialogPane().getScene().getWindow();
        if (window != null && window.isShowing()) {
            // It is recorded before its window is hidden, so a DIALOG_HIDDEN event from this hide
            // finds it in hiddenDialogs and the handler in putDialogOntoTab keeps it in its tab's
            // list.
            this.hiddenDialogs.add(dialog);
            window.hide();
        }
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        if (this.stage != null) {
            this.stage.setTitle("Jalvazo");
        }
    }

    public Stage getStage() {
        return this.stage;
    }

    TabPane getTabPane() {
        return this.tabPane;
    }

    public void setExplorer(NLFXExplorer explorer) {
        runOnFX(() -> this.rootPane.setLeft(explorer == null ? null : explorer.getNode()));
    }

    public void putDialogOntoTab(Dialog<?> dialog) {
        if (dialog == null) {
            return;
        }

        runOnFX(() -> {
            // The dialog is bound to whichever tab is selected when it is put; with no tab
            // selected it is not tracked.
            Tab tab = this.tabPane.getSelectionModel().getSelectedItem();
            if (tab != null) {
                this.tabDialogs.computeIfAbsent(tab, t -> new ArrayList<>()).add(dialog);
                // When the dialog closes for any reason other than a tab switch, it leaves the
                // captured tab's list; a list already dropped with its tab is skipped.
                dialog.addEventHandler(DialogEvent.DIALOG_HIDDEN, event -> {
                    List<Dialog<?>> dialogs = this.tabDialogs.get(tab);
                    if (dialogs != null && !this.hiddenDialogs.contains(dialog)) {
                        dialogs.remove(dialog);
                    }
                });
            }
        });
    }

    /** Opens a structure file as a project tab, or a neural-MD folder as its grand project; any thread. */
    public void showFile(String path) {
        if (path == null || path.trim().isEmpty()) {
            return;
        }

        File file = new File(path.trim());

        try {
            // A folder opens only as a neural-MD grand project; any other path is read as a
            // structure file.
            if (file.isDirectory()) {
                if (!NMDProject.isNMDProjectDirectory(file)) {
                    throw new IOException("not a grand project: " + file.getPath());
                }

                this.showGrandProject(new NMDProject(file));
                return;
            }

            // With checkOpened true, an open tab of the same project is reused; null means the
            // file could not be read or its tab could not be built.
            if (this.showProject(Project.openStructureFile(file), true) == null) {
                throw new IOException("cannot open " + file.getPath());
            }

        } catch (IOException e) {
            // Both failures end in an error alert, which showError queues with runLater, so
            // showFile never waits for the alert.
            this.showError("Cannot open " + file.getName(), e.getMessage());
        }
    }

    private void showError(String header, String message) {
        Platform.runLater(() -> {
            Alert alert = new Alert(AlertType.ERROR);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText(header);
            alert.setContentText(message);
            alert.show();
        });
    }

    /**
     * Grand-project tabs are skipped, and the list follows tab order; callers run this inside
     * callOnFX because it reads the tab pane.
     */
    private List<NLFXProjectController> projectControllers() {
        List<NLFXProjectController> controllers = new ArrayList<>();
        for (Tab tab : this.tabPane.getTabs()) {
            if (tab.getUserData() instanceof NLFXProjectController) {
                controllers.add((NLFXProjectController) tab.getUserData());
            }
        }

        return controllers;
    }

    /**
     * Matches the user data by identity; returns null when no tab holds it.
     */
    private Tab tabOf(Object data) {
        for (Tab tab : this.tabPane.getTabs()) {
            if (tab.getUserData() == data) {
                return tab;
            }
        }

        return null;
    }

    public NLFXProjectController getProjectController(Project project) {
        if (project == null) {
            return null;
        }

        // Only the identical project object counts here, unlike hideProject, which also matches by
        // isSameProject.
        return callOnFX(() -> {
            for (NLFXProjectController controller : this.projectControllers()) {
                if (controller.getProject() == project) {
                    return controller;
                }
            }
            return null;
        });
    }

    public boolean hideProject(Project project) {
        if (project == null) {
            return false;
        }

        // Only the first tab whose project isSameProject matches is removed, and its removal fires
        // the tab listener that drops its dialogs; a null from callOnFX counts as false.
        Boolean hidden = callOnFX(() -> {
            for (NLFXProjectController controller : this.projectControllers()) {
                if (project.isSameProject(controller.getProject())) {
                    return this.tabPane.getTabs().remove(this.tabOf(controller));
                }
            }
            return false;
        });

        return hidden != null && hidden;
    }

    public Project showProject(Project project, boolean checkOpened) {
        if (project == null) {
            return null;
        }

        return callOnFX(() -> {
            NLFXProjectController shown = null;
            for (NLFXProjectController controller : this.projectControllers()) {
                // A tab holding this very object wins over one holding an equal project. For
                // example, with tabs A (an equal project) and then B (this object), shown becomes
                // A and then B; with the order reversed, B is kept.
                if (controller.getProject() == project ||
                        (checkOpened && shown == null && project.isSameProject(controller.getProject()))) {
                    shown = controller;
                }
            }

            // With no match, a new controller and tab are made, and the tab title follows the
            // controller's title. A constructor failure is printed and yields null, which showFile
            // reports as an error.
            if (shown == null) {
                try {
                    shown = new NLFXProjectController(this, project);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                Tab tab = new Tab();
                tab.setUserData(shown);
                tab.textProperty().bind(shown.titleProperty());
                tab.setContent(shown.getNode());
                this.tabPane.getTabs().add(tab);
            }

            // refreshMenus is also called here because selecting a tab that is already selected
            // does not fire the selection listener.
            this.tabPane.getSelectionModel().select(this.tabOf(shown));
            shown.refreshMenus();
            // This returns the shown controller's project, which can be an earlier opened equal
            // project rather than the argument.
            return shown.getProject();
        });
    }

    public void showGrandProject(NMDProject nmdProject) {
        if (nmdProject == null) {
            return;
        }

        runOnFX(() -> {
            // Folders are compared as absolute files, so a relative path and an absolute path to
            // one folder match.
            File directory = nmdProject.getDirectory().getAbsoluteFile();
            for (Tab tab : this.tabPane.getTabs()) {
                if (tab.getUserData() instanceof NMDProject &&
                        directory.equals(((NMDProject) tab.getUserData()).getDirectory().getAbsoluteFile())) {
                    this.tabPane.getSelectionModel().select(tab);
                    return;
                }
            }

            // A viewer that gives no node opens no tab.
            Node node = new NMDFXDatasetViewerController(this, nmdProject).getNode();
            if (node == null) {
                return;
            }

            // The grand-project tab's title is fixed at the project's name when the tab is made.
            Tab tab = new Tab(nmdProject.getName(), node);
            tab.setUserData(nmdProject);
            this.tabPane.getTabs().add(tab);
            this.tabPane.getSelectionModel().select(tab);
        });
    }

    @FXML
    private void openFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Open");
        // showOpenDialog blocks until the chooser closes and returns null on cancel.
        File file = chooser.showOpenDialog(this.stage);
        if (file != null) {
            this.showFile(file.getPath());
        }
    }

    @FXML
    private void newGrandProject() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("New Grand Project");
        File directory = chooser.showDialog(this.stage);
        if (directory != null) {
            // Any chosen folder becomes an NMDProject, without the isNMDProjectDirectory check
            // that showFile applies.
            this.showGrandProject(new NMDProject(directory));
        }
    }

    @FXML
    private void quit() {
        Platform.exit();
    }
}
