/*
 * Builds the grand project's tab as a split pane: a scrolling list of sample geometries, each with
 * one loaded panel per random geometry, beside the dataset editor. getNode builds everything once,
 * and updateSampleGeometries rebuilds the list whenever the editor adds a sample geometry. Each
 * SampleBox keeps its panels, the project's order and the panels' indexes in step as panels are
 * added, removed or moved. Resident actions live in one map keyed by owner; they are put on the
 * shared timer while the node is in a scene and taken off when it leaves.
 */
package jalvazo.app.grand.neuralmd.viewer.dataset;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.grand.neuralmd.editor.dataset.NMDFXDatasetEditorController;
import jalvazo.app.timer.NLFXTimer;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.project.grand.neuralmd.NMDProjectData;
import jalvazo.project.grand.neuralmd.NMDProjectRandomGeometry;
import jalvazo.project.grand.neuralmd.NMDProjectSampleGeometry;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The grand project's tab: per sample geometry, one panel per random geometry (added, removed and moved
 * here), beside the dataset editor. Resident actions run on the timer while the tab is shown.
 */
public class NMDFXDatasetViewerController extends NLFXAppController {

    /**
     * Loaded relative to NMDFXRandomGeometryController's class, once per panel.
     */
    private static final String FXML_NAME = "NMDFXRandomGeometry.fxml";

    private static final double SPACING = 8.0;

    private final NMDProject nmdProject;

    /**
     * Timer actions by key: this controller's own save action under this, and the panels' actions
     * under their own keys. A LinkedHashMap keeps insertion order, which is the order in which the
     * scene listener hands them to the timer.
     */
    private final Map<Object, Runnable> residentActions;

    /**
     * Null until getNode builds it; updateSampleGeometries does nothing before then.
     */
    private VBox samplesBox;

    /**
     * The built content, cached so that the scene listener and the save action are set up only
     * once.
     */
    private Node node;

    public NMDFXDatasetViewerController(NLFXMainController mainController, NMDProject nmdProject) {
        super(mainController);

        if (nmdProject == null) {
            throw new IllegalArgumentException("nmdProject is null.");
        }

        this.nmdProject = nmdProject;
        this.residentActions = new LinkedHashMap<>();
        this.samplesBox = null;
        this.node = null;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // built in code
    }

    /** The grand project tab's content (the dataset viewer and the dataset editor). */
    public Node getNode() {
        if (this.node != null) {
            return this.node;
        }

        this.samplesBox = new VBox(SPACING);
        this.samplesBox.setPadding(new Insets(SPACING));
        ScrollPane scrollPane = new ScrollPane(this.samplesBox);
        scrollPane.setFitToWidth(true);

        NMDFXDatasetEditorController editor = new NMDFXDatasetEditorController(this.mainController, this.nmdProject);
        // A new sample geometry rebuilds every SampleBox, not only the new one.
        editor.setOnSampleGeometryAdded(() -> this.updateSampleGeometries());

        SplitPane splitPane = new SplitPane(scrollPane, editor.getNode());
        // The list takes the first 60% of the width.
        splitPane.setDividerPositions(0.6);
        this.node = splitPane;

        // the property is saved while shown; actions stop when the tab is closed
        this.residentActions.put(this, () -> this.nmdProject.saveProperty());
        // On each scene change the whole map moves together. Leaving a scene takes every key off
        // the timer and saves the property once more. Entering one puts every kept action back,
        // including panel actions that removeResidentAction only stopped.
        this.node.sceneProperty().addListener((observable, oldScene, newScene) -> {
            this.residentActions.forEach((key, action) -> {
                if (newScene == null) {
                    NLFXTimer.getInstance().removeAction(key);
                } else {
                    NLFXTimer.getInstance().addAction(key, action);
                }
            });

            if (newScene == null) {
                this.nmdProject.saveProperty();
            }
        });

        // The timer is started and the save action registered here, because the listener fires
        // only on a later scene change.
        NLFXTimer.getInstance().start();
        NLFXTimer.getInstance().addAction(this, this.residentActions.get(this));
        // Fills samplesBox, which is non-null only from this point on.
        this.updateSampleGeometries();
        return this.node;
    }

    public NMDProject getNMDProject() {
        return this.nmdProject;
    }

    /**
     * A null key or action is ignored. A key already present has its action replaced in the map
     * and handed to the timer again.
     */
    public void addResidentAction(Object key, Runnable action) {
        if (key == null || action == null) {
            return;
        }

        this.residentActions.put(key, action);
        NLFXTimer.getInstance().addAction(key, action);
    }

    /** Stops the action; it is kept to run again if its panel stays. */
    public void removeResidentAction(Object key) {
        NLFXTimer.getInstance().removeAction(key);
    }

    private void updateSampleGeometries() {
        if (this.samplesBox == null) {
            return;
        }

        // the panels are made anew
        this.residentActions.keySet().forEach(key -> NLFXTimer.getInstance().removeAction(key == this ? null : key));
        this.residentActions.keySet().removeIf(key -> key != this);

        // Null sample geometries are skipped but still counted, so labels follow project
        // positions: with entry 1 null, the third entry is labelled #3.
        this.samplesBox.getChildren().clear();
        NMDProjectData projectData = this.nmdProject.getProperty().getData();
        for (int i = 0; i < projectData.numSampleGeometries(); i++) {
            NMDProjectSampleGeometry projectSampleGeometry = projectData.getSampleGeometry(i);
            if (projectSampleGeometry != null) {
                this.samplesBox.getChildren().add(new SampleBox(projectSampleGeometry, i).box);
            }
        }
    }

    /** One sample geometry with the panels of its random geometries. */
    private final class SampleBox {

        /**
         * Wraps the project sample geometry for the panels' RandomGeometry objects.
         */
        private final SampleGeometry sampleGeometry;

        private final VBox box;

        private final VBox randomsBox;

        /**
         * Panels in display order; movePanel keeps this the same as the project's random geometry
         * order.
         */
        private final List<Panel> panels;

        private SampleBox(NMDProjectSampleGeometry projectSampleGeometry, int index) {
            this.sampleGeometry = new SampleGeometry(nmdProject, projectSampleGeometry);
            this.randomsBox = new VBox(SPACING);
            this.panels = new ArrayList<>();

            for (int i = 0; i < projectSampleGeometry.numRandomGeometries(); i++) {
                this.addPanel(projectSampleGeometry.getRandomGeometry(i));
            }

            // Sets the final indexes and sizes once all panels are in, and fills randomsBox.
            this.relayout();

            Label label = new Label("Sample Geometry #" + (index + 1) + "  " + projectSampleGeometry.getName());
            Button addButton = new Button("+");
            addButton.setTooltip(new Tooltip("Add Random Geometries"));
            addButton.setOnAction(event -> {
                // A null from addRandomGeometry adds no panel; relayout then just refreshes the
                // same list.
                this.addPanel(nmdProject.addRandomGeometry(projectSampleGeometry));
                this.relayout();
            });

            HBox header = new HBox(SPACING, label, addButton);
            header.setAlignment(Pos.CENTER_LEFT);
            this.box = new VBox(SPACING, header, this.randomsBox);
        }

        private void addPanel(NMDProjectRandomGeometry projectRandomGeometry) {
            if (projectRandomGeometry == null) {
                return;
            }

            Panel panel = new Panel();
            // The new panel's index is the current count and its size is one more, e.g. with 3
            // panels it starts at index 3 of 4. The caller's relayout then sets the same size on
            // every panel.
            panel.randomGeometry = new RandomGeometry(this.sampleGeometry, projectRandomGeometry, this.panels.size(),
                    this.panels.size() + 1);
            // The panel controller gets this outer controller, through which it can register
            // resident actions.
            panel.controller = new NMDFXRandomGeometryController(NMDFXDatasetViewerController.this);

            FXMLLoader loader = new FXMLLoader(NMDFXRandomGeometryController.class.getResource(FXML_NAME));
            loader.setController(panel.controller);
            try {
                // If loading fails, the panel is left out of the view, but its random geometry
                // stays in the project.
                panel.node = loader.load();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            panel.controller.setRandomGeometry(panel.randomGeometry);
            // The handlers capture the panel itself, so remove and move find it by identity in
            // panels wherever it has since moved.
            panel.controller.setOnRemoveButtonPressed(event -> this.removePanel(panel));
            panel.controller.setOnBroughtUp(event -> this.movePanel(panel, -1));
            panel.controller.setOnBroughtDown(event -> this.movePanel(panel, 1));
            this.panels.add(panel);
        }

        private void removePanel(Panel panel) {
            // isRunning first asks the panel's callback, so the answer reflects the project's
            // current state.
            if (panel.randomGeometry.isRunning()) {
                // The panel stays, so the action kept under its controller (see
                // removeResidentAction) goes back on the timer.
                NLFXTimer.getInstance().addAction(panel.controller, residentActions.get(panel.controller));

                Alert alert = new Alert(AlertType.ERROR);
                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);
                alert.setHeaderText("Calculations of these Random Geometries are running; they cannot be deleted.");
                alert.show();
                return;
            }

            // The project and panels change together, then relayout renumbers the rest, e.g.
            // removing index 1 of 3 moves the last panel from 2 to 1.
            residentActions.remove(panel.controller);
            nmdProject.removeRandomGeometry(this.sampleGeometry.getProjectSampleGeometry(),
                    panel.randomGeometry.getProjectRandomGeometry());
            this.panels.remove(panel);
            this.relayout();
        }

        private void movePanel(Panel panel, int step) {
            int index = this.panels.indexOf(panel);
            // The project's sample geometry decides whether the swap can happen; on false, nothing
            // here changes and nothing is saved.
            if (!this.sampleGeometry.getProjectSampleGeometry().swapRandomGeometries(index, index + step)) {
                return;
            }

            // Swaps the two list entries: the inner set puts the panel at index + step and returns
            // the one that was there, and the outer set puts that one at index. E.g. index 2 with
            // step 1 leaves the panel at 3 and its old neighbour at 2.
            this.panels.set(index, this.panels.set(index + step, panel));
            // The new order is saved straight away.
            nmdProject.saveProperty();
            this.relayout();
        }

        private void relayout() {
            List<Node> nodes = new ArrayList<>();
            for (int i = 0; i < this.panels.size(); i++) {
                // Every panel gets the current size; only panels whose index changed fire
                // onIndexChanged.
                this.panels.get(i).randomGeometry.setIndex(i, this.panels.size());
                nodes.add(this.panels.get(i).node);
            }

            // setAll replaces the children in one step, in the panels' order.
            this.randomsBox.getChildren().setAll(nodes);
        }
    }

    /**
     * Holds one panel's view-side geometry, its controller and its loaded node. The controller
     * also serves as the panel's resident-action key in removePanel.
     */
    private static final class Panel {

        private RandomGeometry randomGeometry;

        private NMDFXRandomGeometryController controller;

        private Node node;
    }
}
