/*
 * Builds one project tab in code as a BorderPane: the atoms viewer in the centre, a right-hand
 * panel, and a bottom bar with the menu and a server choice. The right-hand panel follows the
 * project's ProjectMode through showEditor, or is replaced by the atoms modeler or the result
 * explorer, which AppMode records and goBackAppMode undoes. Public methods that change the scene
 * pass their work to the FX thread, while runCalculation and downloadAllFiles do their slow part
 * off it and return alerts and callbacks through Platform.runLater. refreshMenus, run each time
 * the menu opens, brings the shown editor back in line with the project's mode.
 */
package jalvazo.app.project;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.project.designer.NLFXDesignerDialog;
import jalvazo.app.project.editor.input.lammps.forcefield.LMFXForceFieldController;
import jalvazo.app.project.editor.input.qe.QEInputEditor;
import jalvazo.app.project.editor.result.AllFilesDownloaded;
import jalvazo.app.project.editor.result.NLFXResultExplorer;
import jalvazo.app.project.viewer.ViewerActions;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerFactory;
import jalvazo.com.str.SmartFromatter;
import jalvazo.input.lammps.LMInput;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.SubProject;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.project.lammps.LMProject;
import jalvazo.project.slhmc.HMCProject;
import jalvazo.run.RunningManager;
import jalvazo.run.RunningNode;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * The controller of one project tab: the atoms viewer, the current mode's editor beside it, and a
 * menu at the bottom-left. Its public members may be called from any thread.
 */
public class NLFXProjectController extends NLFXAppController {

    /**
     * The server choice for a local run; picking it sets the project's remote server to null.
     */
    private static final String THIS_MACHINE = "this machine";

    private static final double SIDE_WIDTH = 380.0;

    /**
     * Never null, because the constructor rejects null.
     */
    private Project project;

    private BorderPane root;

    private AtomsViewer atomsViewer;

    private MenuButton menuButton;

    /**
     * Menu entries by ViewerActions name, in menu order, including the change-calculation submenu,
     * so that refreshMenus can hide any of them by name.
     */
    private final Map<String, MenuItem> menuItems = new LinkedHashMap<>();

    private final StringProperty title = new SimpleStringProperty();

    /**
     * Volatile because getAppMode may read it from any thread while it is written on the FX
     * thread.
     */
    private volatile AppMode appMode = AppMode.NORMAL;

    /**
     * The mode showEditor last built for; refreshMenus compares it with the project's mode to
     * notice a change made elsewhere.
     */
    private ProjectMode shownMode;

    /**
     * Set only by showEditor, for modes without an editor; null otherwise.
     */
    private Label stateLabel;

    /**
     * The QE editor while QuantumESPRESSO is shown, else null; showEditor clears it and the other
     * panels before each build.
     */
    private QEInputEditor qeEditor;

    /**
     * Non-null only while LAMMPS is shown, which is how runCalculation knows to update the pair
     * style.
     */
    private LMFXForceFieldController forceField;

    /**
     * Set by showResult and dropped by showEditor, but left in place by showModeler.
     */
    private NLFXResultExplorer resultExplorer;

    /**
     * Null until the modeler is first shown; each row holds element, x, y and z as text.
     */
    private ObservableList<String[]> modelerRows;

    /** Builds the tab's content; on the FX thread. */
    public NLFXProjectController(NLFXMainController mainController, Project project) {
        super(mainController);

        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.project = project;
        // With no FXML, initialize is called directly; it uses neither argument.
        this.initialize(null, null);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        Cell cell = this.project.getCell();
        // A project without a cell still gets a viewer, built on a new empty Cell.
        this.atomsViewer = new AtomsViewer(cell == null ? new Cell() : cell);
        this.root = new BorderPane(this.atomsViewer.getNode());

        this.menuButton = new MenuButton("Menu");
        // Visibility is worked out again each time the menu opens.
        this.menuButton.setOnShowing(event -> this.refreshMenus());
        this.addMenuItem(ViewerActions.MODELER, this::showModeler);
        this.addMenuItem(ViewerActions.DESIGNER, () -> new NLFXDesignerDialog(this.project).show());
        this.addMenuItem(ViewerActions.SAVE_AS_FILE, this::saveAsFile);

        Menu calcMenu = new Menu(ViewerActions.CHANGE_CALC);
        for (ProjectMode mode : ProjectMode.values()) {
            MenuItem item = new MenuItem(mode.name());
            // Each ProjectMode value gets an entry that switches the tab to that mode.
            item.setOnAction(event -> this.changeMode(mode));
            calcMenu.getItems().add(item);
        }
        this.menuButton.getItems().add(calcMenu);
        // Stored under CHANGE_CALC so that the whole submenu follows ViewerActions like the plain
        // items.
        this.menuItems.put(ViewerActions.CHANGE_CALC, calcMenu);

        this.addMenuItem(ViewerActions.GRAND_PROJECT, () -> {
            NMDProject nmdProject = NMDProject.findGrandProject(this.project);
            // With no grand project or no main controller, the entry does nothing; refreshMenus
            // also disables it when no grand project is found.
            if (nmdProject != null && this.mainController != null) {
                this.mainController.showGrandProject(nmdProject);
            }
        });
        // Runs on a new thread so that starting the engine leaves the FX thread free;
        // runCalculation reports back through Platform.runLater.
        this.addMenuItem(ViewerActions.RUN, () -> new Thread(this::runCalculation).start());
        this.addMenuItem(ViewerActions.RESULT, this::showResult);

        HBox bottom = new HBox(8.0, this.menuButton, new Label("Server:"), this.createServerCombo());
        bottom.setAlignment(Pos.CENTER_LEFT);
        bottom.setPadding(new Insets(4.0));
        this.root.setBottom(bottom);

        // showEditor sets shownMode first, so the refreshMenus call that follows finds it equal to
        // the project's mode and does not rebuild the editor.
        this.showEditor();
        this.changeTitle();
        this.refreshMenus();
    }

    /**
     * The name is both the label and the key. A second item with a name already used replaces the
     * first in menuItems, though both stay in the menu.
     */
    private void addMenuItem(String name, Runnable action) {
        MenuItem item = new MenuItem(name);
        item.setOnAction(event -> action.run());
        this.menuButton.getItems().add(item);
        this.menuItems.put(name, item);
    }

    private ComboBox<String> createServerCombo() {
        ComboBox<String> combo = new ComboBox<>();
        combo.getItems().add(THIS_MACHINE);
        String[] names = SSHServerFactory.getInstance().getNames();
        if (names != null) {
            combo.getItems().addAll(names);
        }

        SSHServer server = this.project.getRemoteSSHServer();
        // A project server that is not among the names is still shown, since a ComboBox value need
        // not be one of its items.
        combo.setValue(server == null ? THIS_MACHINE : server.getName());
        combo.setOnAction(event -> {
            String name = combo.getValue();
            // Only this choice maps to null; any other name is passed on as it is.
            this.project.setRemoteSSHServer(THIS_MACHINE.equals(name) ? null : name);
        });

        return combo;
    }

    public Project getProject() {
        return this.project;
    }

    /** The tab's content. */
    public Node getNode() {
        return this.root;
    }

    /** The tab's text: the project's name and mode. */
    public ReadOnlyStringProperty titleProperty() {
        return this.title;
    }

    /** Hides the menu entries that ViewerActions hides for this project, and refreshes the editor and its mode. */
    public void refreshMenus() {
        NLFXMainController.runOnFX(() -> {
            if (this.project.getMode() != this.shownMode) {
                // the mode was changed from outside this tab (TabsOperator)
                this.changeMode(this.project.getMode());
            }

            this.menuItems.forEach((name, item) -> item.setVisible(!ViewerActions.isMenuHidden(this.project, name)));
            // GRAND_PROJECT is always registered in initialize, so this lookup finds it; the entry
            // stays visible but disabled when the project has no grand project.
            this.menuItems.get(ViewerActions.GRAND_PROJECT).setDisable(NMDProject.findGrandProject(this.project) == null);
            if (this.qeEditor != null) {
                this.qeEditor.refresh();
            }

            if (this.resultExplorer != null) {
                this.resultExplorer.refresh();
            }

            // Refreshes the file listing when the mode has no editor, e.g. after a run has written
            // files.
            if (this.stateLabel != null) {
                this.stateLabel.setText(this.filesState());
            }
        });
    }

    /** The menu item of that name (a ViewerActions name). */
    MenuItem getMenuItem(String name) {
        return this.menuItems.get(name);
    }

    public void closeMenus() {
        NLFXMainController.runOnFX(() -> this.menuButton.hide());
    }

    public AppMode getAppMode() {
        return this.appMode;
    }

    public void goBackAppMode() {
        NLFXMainController.runOnFX(() -> {
            if (this.appMode != AppMode.NORMAL) {
                this.appMode = AppMode.NORMAL;
                this.showEditor();
            }
        });
    }

    /**
     * Called on the FX thread from the menu and from refreshMenus. It also leaves the modeler or
     * result view, since appMode goes back to NORMAL.
     */
    void changeMode(ProjectMode mode) {
        this.project.setMode(mode);
        this.appMode = AppMode.NORMAL;
        this.showEditor();
        this.changeTitle();
    }

    private void showEditor() {
        // All editor references are cleared before building, so none outlives its panel: leaving
        // LAMMPS, for example, stops runCalculation from updating the pair style.
        this.resultExplorer = null;
        this.qeEditor = null;
        this.forceField = null;
        this.stateLabel = null;

        ProjectMode mode = this.project.getMode();
        this.shownMode = mode;
        Region editor = null;
        if (mode == ProjectMode.QuantumESPRESSO) {
            this.qeEditor = new QEInputEditor(this.project);
            editor = (Region) this.qeEditor.getNode();

        } else if (mode == ProjectMode.LAMMPS) {
            LMProject lmProject = this.project.getLMProject();
            // With no LAMMPS project, the area is empty and read-only, and the force-field
            // controller is still made with null.
            VBox box = new VBox(6.0, lammpsTextArea(lmProject == null ? null : lmProject.getInput()));
            this.forceField = new LMFXForceFieldController(this.mainController, lmProject);
            // The force-field panel is added only when its controller has a node.
            if (this.forceField.getNode() != null) {
                box.getChildren().add(this.forceField.getNode());
            }
            editor = box;

        } else if (mode == ProjectMode.SLHMC) {
            HMCProject hmcProject = this.project.getHMCProject();
            TextArea textArea = textArea(hmcProject.getInput().toText());
            TextField valueField = new TextField();
            valueField.setPromptText("name = value");
            // Enter hands the typed line to setValue, shows the text of the input it returns, then
            // clears the field.
            valueField.setOnAction(event -> {
                textArea.setText(hmcProject.setValue(valueField.getText()).toText());
                valueField.clear();
            });
            editor = new VBox(6.0, textArea, valueField);

        } else {
            // Any other mode shows filesState, which refreshMenus keeps up to date.
            this.stateLabel = new Label(this.filesState());
            this.stateLabel.setAlignment(Pos.TOP_LEFT);
            editor = this.stateLabel;
        }

        // Every branch assigns editor, so it is set by this point.
        editor.setPadding(new Insets(6.0));
        editor.setPrefWidth(SIDE_WIDTH);
        this.root.setRight(editor);
    }

    private static TextArea textArea(String text) {
        TextArea textArea = new TextArea(text);
        textArea.setEditable(false);
        // The area takes the spare height of its VBox.
        VBox.setVgrow(textArea, Priority.ALWAYS);
        return textArea;
    }

    /** The LAMMPS input's text: edits are applied when the area loses focus; it follows other changes. */
    private static TextArea lammpsTextArea(LMInput input) {
        // A null input gives an empty, read-only area with no listeners.
        TextArea textArea = textArea(input == null ? "" : input.getText());
        if (input == null) {
            return textArea;
        }

        textArea.setEditable(true);
        textArea.focusedProperty().addListener((o, oldValue, focused) -> {
            // Only a changed text is written back, so focusing and then leaving the area writes
            // nothing.
            if (!focused && !textArea.getText().equals(input.getText())) {
                input.setText(textArea.getText());
            }
        });
        // Changes may come from any thread, so the update goes through runLater. It is skipped
        // while the area has focus, so typing is not overwritten; the typed text is written back
        // on focus loss.
        input.addOnChanged(() -> Platform.runLater(() -> {
            if (!textArea.isFocused()) {
                textArea.setText(input.getText());
            }
        }));

        return textArea;
    }

    /**
     * The mode on the first line, then either (no folder), or a calculated yes/no line followed by
     * the folder's entries sorted by name and indented two spaces. E.g. for a folder holding b.out
     * and a.in: LAMMPS, calculated: no, a.in, b.out.
     */
    private String filesState() {
        SubProject subProject = this.project.getSubProject();
        File directory = subProject == null ? null : subProject.getDirectory();
        StringBuilder text = new StringBuilder(String.valueOf(this.project.getMode())).append(System.lineSeparator());
        if (directory == null) {
            return text.append("(no folder)").toString();
        }

        text.append("calculated: ").append(subProject.hasCalculated() ? "yes" : "no").append(System.lineSeparator());
        // File.list returns null when the path is not a readable folder; only the first two lines
        // are returned then.
        String[] names = directory.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                text.append("  ").append(name).append(System.lineSeparator());
            }
        }

        return text.toString();
    }

    /** Writes the current mode's input and starts its engine; an alert tells when it cannot; a remote run goes offline. */
    public void runCalculation() {
        // Stays null when either step throws, so an exception ends in the same alert as a refused
        // run.
        RunningNode node = null;
        try {
            if (this.forceField != null && this.forceField.getNode() != null) {
                // pair_coeff lists the cell's elements of now
                this.forceField.modifyPairStyle();
            }

            // Null means the run was not started; RunningManager keeps a message saying why.
            node = RunningManager.getInstance().runCalculation(this.project);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (node == null) {
            String message = RunningManager.getInstance().getErrorMessage();
            // The manager's message, when there is one, goes on its own line after the header.
            this.showAlert(AlertType.ERROR, "Cannot run the calculation of " + this.project.getMode() + "." +
                    (message == null ? "" : System.lineSeparator() + message));

        } else if (this.project.canGoOffline()) {
            // a remote job's files come back by themselves once it ends
            this.project.goOffline();
        }
    }

    /**
     * Usable from any thread; the alert is built and shown on the FX thread.
     */
    private void showAlert(AlertType type, String message) {
        Platform.runLater(() -> {
            Alert alert = new Alert(type);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText(message);
            alert.show();
        });
    }

    /** Edits the cell's atoms in a table; Apply puts them into the cell. */
    public void showModeler() {
        // Each call builds a new table from the viewer's cell, dropping rows that were edited but
        // not applied.
        NLFXMainController.runOnFX(() -> {
            this.appMode = AppMode.MODELER;
            this.root.setRight(this.createModeler());
        });
    }

    private Node createModeler() {
        this.modelerRows = FXCollections.observableArrayList();
        List<Cell.Atom> atoms = this.atomsViewer.getCell().getAtoms();
        if (atoms != null) {
            for (Cell.Atom atom : atoms) {
                this.modelerRows.add(new String[] { atom.getElement(), SmartFromatter.formatDouble(atom.getX()),
                        SmartFromatter.formatDouble(atom.getY()), SmartFromatter.formatDouble(atom.getZ()) });
            }
        }

        TableView<String[]> table = new TableView<>(this.modelerRows);
        table.setEditable(true);
        String[] names = { "Element", "X", "Y", "Z" };
        for (int i = 0; i < names.length; i++) {
            // A final copy of i for the lambdas below.
            int index = i;
            TableColumn<String[], String> column = new TableColumn<>(names[i]);
            // Each cell shows a new property over the array entry; edits reach the row only
            // through the commit handler.
            column.setCellValueFactory(data -> new SimpleStringProperty(data.getValue()[index]));
            column.setCellFactory(TextFieldTableCell.forTableColumn());
            // Writes the committed text into the row's array, which applyModeler reads.
            column.setOnEditCommit(event -> event.getRowValue()[index] = event.getNewValue());
            table.getColumns().add(column);
        }
        VBox.setVgrow(table, Priority.ALWAYS);

        Button applyButton = new Button("Apply");
        applyButton.setOnAction(event -> this.applyModeler());
        Button backButton = new Button("Back");
        backButton.setOnAction(event -> this.goBackAppMode());

        VBox box = new VBox(6.0, table, new HBox(4.0, applyButton, backButton));
        box.setPadding(new Insets(6.0));
        box.setPrefWidth(SIDE_WIDTH);
        return box;
    }

    /** The modeler's rows (element, x, y, z as text), or null before the modeler was shown. */
    List<String[]> getModelerRows() {
        return this.modelerRows;
    }

    /** Puts the modeler's rows into the cell; false (with an alert) on an unreadable value. */
    boolean applyModeler() {
        // Rows are parsed into a new Cell first, so one bad row leaves the viewer's cell
        // untouched. E.g. a row H, 0.5, x, 0 fails on x, and the alert reads Incorrect atom: For
        // input string: "x". Before the modeler exists, the rows are null, and the loop's
        // NullPointerException takes the same path.
        Cell edited = new Cell();
        try {
            for (String[] row : this.modelerRows) {
                edited.addAtom(row[0].trim(), Double.parseDouble(row[1].trim()), Double.parseDouble(row[2].trim()),
                        Double.parseDouble(row[3].trim()));
            }
        } catch (RuntimeException e) {
            this.showAlert(AlertType.ERROR, "Incorrect atom: " + e.getMessage());
            return false;
        }

        // The new cell is copied into the viewer's cell only after every row has parsed.
        edited.copyTo(this.atomsViewer.getCell(), false);
        return true;
    }

    private void saveAsFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(ViewerActions.SAVE_AS_FILE);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XYZ", "*.xyz"));
        // With no main controller the chooser has no owner; closing it without a choice gives
        // null, and nothing is written.
        File file = chooser.showSaveDialog(this.mainController == null ? null : this.mainController.getStage());
        if (file != null) {
            this.saveAsFile(file);
        }
    }

    /** Writes the cell as an XYZ file; false (with an alert) when it cannot. */
    boolean saveAsFile(File file) {
        // Only an IOException is reported; any other exception reaches the caller.
        try {
            this.atomsViewer.getCell().writeXYZ(file);
            return true;
        } catch (IOException e) {
            this.showAlert(AlertType.ERROR, "Cannot save " + file.getName() + ": " + e.getMessage());
            return false;
        }
    }

    /** Lists the files of the current mode's folder. */
    public void showResult() {
        NLFXMainController.runOnFX(() -> {
            // A new explorer is made each time; it is kept so that refreshMenus and
            // downloadAllFiles can refresh it.
            this.appMode = AppMode.RESULT_EXPLORER;
            this.resultExplorer = new NLFXResultExplorer(this);
            this.root.setRight(this.resultExplorer.getNode());
        });
    }

    QEInputEditor getQEEditor() {
        return this.qeEditor;
    }

    /** The result view while it is shown, or null. */
    public NLFXResultExplorer getResultExplorer() {
        return this.resultExplorer;
    }

    public AtomsViewerInterface getAtomsViewer() {
        return this.atomsViewer;
    }

    /** Downloads the project's files from its server off the FX thread; the callback runs on the FX thread. */
    public void downloadAllFiles(boolean withoutAsking, AllFilesDownloaded onDownloaded) {
        // Only a project with a remote server is asked about. Without one, the thread below still
        // runs, finds no server and reports false.
        SSHServer server = this.project.getRemoteSSHServer();
        if (server != null && !withoutAsking) {
            // The question is shown on the FX thread through callOnFX, and its answer is used
            // here; a null answer counts as no.
            Boolean asked = NLFXMainController.callOnFX(() -> {
                Alert alert = new Alert(AlertType.CONFIRMATION);
                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);
                alert.setHeaderText("Download all files from " + server.getName() + " ?");
                Optional<ButtonType> buttonType = alert.showAndWait();
                return buttonType.isPresent() && buttonType.get() == ButtonType.OK;
            });
            if (asked == null || !asked) {
                if (onDownloaded != null) {
                    // The callback still runs, with false, on the FX thread like every other
                    // outcome.
                    Platform.runLater(() -> onDownloaded.onAllFilesDownloaded(false));
                }
                return;
            }
        }

        Thread thread = new Thread(() -> {
            // Short-circuits: no server means no download and false.
            boolean downloaded = server != null &&
                    server.downloadAll(this.project.getDirectoryPathForRemote(), this.project.getSubProject().getDirectory());

            Platform.runLater(() -> {
                // Reads the explorer on the FX thread when the download ends, so a view opened
                // meanwhile is refreshed and one cleared by showEditor is skipped.
                if (this.resultExplorer != null) {
                    this.resultExplorer.refresh();
                }
                if (onDownloaded != null) {
                    onDownloaded.onAllFilesDownloaded(downloaded);
                }
            });
        });

        // A daemon thread does not keep the program alive if the program exits during a download.
        thread.setDaemon(true);
        thread.start();
    }

    public void changeTitle() {
        // Built on the calling thread, e.g. water [LAMMPS], then set on the FX thread.
        String text = this.project.getName() + " [" + this.project.getMode() + "]";
        NLFXMainController.runOnFX(() -> this.title.set(text));
    }
}
