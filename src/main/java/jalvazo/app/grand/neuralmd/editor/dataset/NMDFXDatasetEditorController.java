/*
 * Builds, once and on demand, a panel for a neural-MD grand project's sample geometries and its
 * NNP data. After each added sample geometry, the list of rows is rebuilt from the project's data
 * and an optional callback runs. QE and NNP tabs open through a new TabsOperator on each click,
 * and the many-QE results are downloaded or collected through a new ManyQEsDriver for each action.
 * Without a main controller, the tab buttons do nothing and prepareData returns false.
 */
package jalvazo.app.grand.neuralmd.editor.dataset;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.grand.neuralmd.TabsOperator;
import jalvazo.project.Project;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.project.grand.neuralmd.NMDProjectData;
import jalvazo.project.grand.neuralmd.NMDProjectSampleGeometry;
import jalvazo.project.manyqe.MQEProject;
import jalvazo.project.nnp.NNPProject;
import jalvazo.run.nnp.type.NNPRunningType;

import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * The dataset editor beside the dataset viewer: sample geometries (added from a structure file, each
 * opened in its QE tab), and the NNP's data: download of the many-QE results, train and test data, and
 * the NNP tab. Tabs are opened on the FX thread, as the random geometry panels do.
 */
public class NMDFXDatasetEditorController {

    private static final double SPACING = 8.0;

    /**
     * May be null; then the file chooser has no owner and the tab actions are skipped.
     */
    private final NLFXMainController mainController;

    private final NMDProject nmdProject;

    private Runnable onSampleGeometryAdded;

    /**
     * Null until getNode runs, and updateSampleGeometries does nothing before that.
     */
    private VBox samplesBox;

    private Node node;

    public NMDFXDatasetEditorController(NLFXMainController mainController, NMDProject nmdProject) {
        if (nmdProject == null) {
            throw new IllegalArgumentException("nmdProject is null.");
        }

        this.mainController = mainController;
        this.nmdProject = nmdProject;
        this.onSampleGeometryAdded = null;
        this.samplesBox = null;
        this.node = null;
    }

    public void setOnSampleGeometryAdded(Runnable onSampleGeometryAdded) {
        this.onSampleGeometryAdded = onSampleGeometryAdded;
    }

    public Node getNode() {
        // The node is built once and cached, so every caller gets the same panel.
        if (this.node != null) {
            return this.node;
        }

        Button addButton = new Button("Add Sample Geometry...");
        addButton.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Sample Geometry");
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XYZ file", "*.xyz"));
            // Only .xyz files are offered, and the chooser blocks until it closes.
            File file = fileChooser.showOpenDialog(this.mainController == null ? null : this.mainController.getStage());
            if (file != null) {
                this.addSampleGeometry(file);
            }
        });

        Button downloadButton = new Button("Download Many-QEs");
        // The download reports through a callback, and the alert goes through runLater so it is
        // built on the FX thread whichever thread calls back.
        downloadButton.setOnAction(event -> this.driver().downloadManyQEs(true, true, downloaded -> {
            Platform.runLater(() -> this.showAlert(downloaded ? AlertType.INFORMATION : AlertType.WARNING,
                    downloaded ? "Results of Many-QEs have been downloaded." : "No results of Many-QEs are downloaded."));
        }));

        Button prepareButton = new Button("Prepare Train/Test Data");
        prepareButton.setOnAction(event -> this.prepareData());

        Button trainButton = new Button("NNP Training");
        trainButton.setOnAction(event -> this.openNNPTab(NNPRunningType.Training));
        Button testButton = new Button("NNP Testing");
        testButton.setOnAction(event -> this.openNNPTab(NNPRunningType.Testing));
        Button checkButton = new Button("Check Data");
        checkButton.setOnAction(event -> this.openNNPTab(null));

        this.samplesBox = new VBox(SPACING);
        // Fills the list now that samplesBox exists.
        this.updateSampleGeometries();

        VBox box = new VBox(SPACING, new Label("Sample Geometries"), addButton, this.samplesBox, new Separator(),
                new Label("Neural Network Potential"), downloadButton, prepareButton,
                new HBox(SPACING, trainButton, testButton, checkButton));
        box.setPadding(new Insets(SPACING));
        this.node = box;
        return this.node;
    }

    /** Adds the structure file as a sample geometry; false (with a message) when it cannot be read. */
    protected boolean addSampleGeometry(File file) {
        try {
            // An IOException is printed and reported, and then neither the list update nor the
            // callback runs.
            this.nmdProject.addSampleGeometry(file);
        } catch (IOException e) {
            e.printStackTrace();
            this.showAlert(AlertType.ERROR, "Cannot read the structure file: " + (file == null ? "" : file.getName()));
            return false;
        }

        // The list is rebuilt in full from the project data rather than appended to, so the
        // numbering follows the data's order.
        this.updateSampleGeometries();
        if (this.onSampleGeometryAdded != null) {
            this.onSampleGeometryAdded.run();
        }

        return true;
    }

    private void updateSampleGeometries() {
        if (this.samplesBox == null) {
            return;
        }

        this.samplesBox.getChildren().clear();
        NMDProjectData projectData = this.nmdProject.getProperty().getData();
        // Labels count from one, so index 2 is shown as #3.
        for (int i = 0; i < projectData.numSampleGeometries(); i++) {
            NMDProjectSampleGeometry projectSampleGeometry = projectData.getSampleGeometry(i);
            Button qeButton = new Button("QE");
            // Each row's buttons capture that row's own sample geometry.
            qeButton.setOnAction(event -> this.openQETab(projectSampleGeometry, false));
            Button modelerButton = new Button("QE (Modeler)");
            modelerButton.setOnAction(event -> this.openQETab(projectSampleGeometry, true));

            HBox hbox = new HBox(SPACING, new Label("#" + (i + 1) + "  " + projectSampleGeometry.getName()),
                    qeButton, modelerButton);
            hbox.setAlignment(Pos.CENTER_LEFT);
            this.samplesBox.getChildren().add(hbox);
        }
    }

    private void openQETab(NMDProjectSampleGeometry projectSampleGeometry, boolean withModeler) {
        if (this.mainController != null) {
            // The modeler flag is what separates the two QE buttons of a row.
            new TabsOperator(this.mainController, this.nmdProject)
                    .openQETab(this.nmdProject.getProject(projectSampleGeometry), withModeler);
        }
    }

    private void openNNPTab(NNPRunningType nnpRunningType) {
        if (this.mainController != null) {
            new TabsOperator(this.mainController, this.nmdProject).openNNPTab(this.nmdProject.getNNPProject(), nnpRunningType);
        }
    }

    private ManyQEsDriver driver() {
        return new ManyQEsDriver(this.mainController, this.nmdProject);
    }

    /** Writes the NNP's train and test data from the many-QEs marked for training and for testing. */
    protected boolean prepareData() {
        // The NNP's Project wraps the NNPProject that writes the data; if it is missing, or there
        // is no main controller, this returns false without an alert.
        Project project = this.nmdProject.getNNPProject();
        NNPProject nnpProject = project == null ? null : project.getNNPProject();
        if (nnpProject == null || this.mainController == null) {
            return false;
        }

        // Two drivers gather the many-QEs marked for training and those marked for testing; a null
        // from either marks that half as failed.
        MQEProject[] trainQEs = this.driver().getManyQEs(true, false);
        MQEProject[] testQEs = this.driver().getManyQEs(false, true);
        // Both halves are tried even when the first fails, and the alert reports each one; the
        // result is true only when both succeed.
        boolean train = trainQEs != null && nnpProject.writeData(trainQEs, true);
        boolean test = testQEs != null && nnpProject.writeData(testQEs, false);

        this.showAlert(train && test ? AlertType.INFORMATION : AlertType.WARNING, new StringBuilder()
                .append("TRAINING data ").append(train ? "has been prepared." : "cannot be prepared.")
                .append(System.lineSeparator())
                .append("TESTING data ").append(test ? "has been prepared." : "cannot be prepared.").toString());
        return train && test;
    }

    private void showAlert(AlertType alertType, String message) {
        // Alerts have to be built on the FX thread, which is why the download path reaches here
        // through runLater.
        Alert alert = new Alert(alertType);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        // The message goes in the header, and the content is left empty.
        alert.setHeaderText(message);
        alert.show();
    }
}
