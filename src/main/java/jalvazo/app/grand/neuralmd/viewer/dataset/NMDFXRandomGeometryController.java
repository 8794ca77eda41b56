/*
 * Drives one collapsible panel of a dataset viewer that configures and runs a random-geometry step
 * of a neural MD project: whether the set feeds training and/or testing, which generation method
 * to use (atomic shift, MD trajectory or Metropolis), how many geometries, and the shift length.
 * setRandomGeometry binds the panel to a RandomGeometry, whose NMDProjectRandomGeometry holds the
 * persisted settings; control listeners write edits straight back into it, and the update and
 * status methods pull values out and colour controls red while a step is outstanding. Generating
 * runs GeometriesGenerator on a worker thread behind a cancellable dialog, after a download for
 * the two non-shift methods, and then clears the posted and downloaded flags. The QE run and
 * result buttons open ManyQE tabs through TabsOperator, and a resident action registered in
 * initialize keeps the calculator and QE buttons in step with calculation status.
 */
package jalvazo.app.grand.neuralmd.viewer.dataset;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMain;
import jalvazo.app.grand.neuralmd.CalculationsStatus;
import jalvazo.app.grand.neuralmd.TabsOperator;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.fx.FXBufferedThread;
import jalvazo.com.math.Calculator;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.com.str.SmartFromatter;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.com.svg.SVGLibrary.SVGData;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.project.grand.neuralmd.NMDProjectRandomGeometry;
import jalvazo.project.grand.neuralmd.RandomGeometryMethod;
import jalvazo.project.nnm.NNMProject;
import jalvazo.project.nnp.NNPProject;
import jalvazo.run.RunningManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Every setup, update and status method returns early when its FXML control is null, so the panel
 * tolerates a layout that leaves out any of them, and each model-reading method also returns early
 * while no RandomGeometry is bound.
 */
public final class NMDFXRandomGeometryController extends NLFXAppController {

    /**
     * Icon size and style class for the minus graphic on the remove button; the class is added to
     * both the button and the SVG graphic.
     */
    private static final double CTRL_GRAPHIC_SIZE = 16.0;

    private static final String CTRL_GRAPHIC_CLASS = "piclight-button";

    /**
     * Icon size for calculator and operation buttons, and the left margin that
     * updateOperationButton puts around the icon inside its BorderPane wrapper.
     */
    private static final double OPRT_GRAPHIC_SIZE = 15.0;

    private static final double OPRT_GRAPHIC_INSET = 25.0;

    private static final String OPRT_GRAPHIC_CLASS = "operation-button";

    /**
     * Applied to the count and shift-length fields when their text does not parse to a value above
     * zero; cleared by setting the style back to null.
     */
    private static final String ERROR_STYLE_CTRL = "-fx-base: red";

    /**
     * Marks calculator and operation buttons whose step is still outstanding; it is also handed to
     * SVGLibrary so the icon colour matches the text.
     */
    private static final String ERROR_STYLE_OPRT = "-fx-fill: derive(red, -5.0%); -fx-text-fill: derive(red, -5.0%)";

    /**
     * This and ERROR_STYLE_LABEL are applied together to both check boxes and both labels when
     * neither training nor testing is selected.
     */
    private static final String ERROR_STYLE_CHECK = "-fx-base: derive(red, 75.0%)";

    private static final String ERROR_STYLE_LABEL = "-fx-text-fill: derive(red, -5.0%)";

    /**
     * Chosen once when the class loads: 0.75em on Linux and 0.833333em elsewhere. It is added to
     * the style of calculator buttons created with long text.
     */
    private static final String SMALL_TEXT_STYLE;

    static {
        if (Environments.isLinux()) {
            SMALL_TEXT_STYLE = "-fx-font-size: 0.75em";
        } else {
            SMALL_TEXT_STYLE = "-fx-font-size: 0.833333em";
        }
    }

    /**
     * The title graphic is a 20x20 box holding a 4-wide strip on the left, a 4-wide centre box and
     * a 4-wide strip on the right; the insets below give the strips 2px above and below, 5px
     * outside the left strip and 3px outside the right one.
     */
    private static final double TITLE_GRAPHIC_HEIGHT = 20.0;

    private static final double TITLE_GRAPHIC_WIDTH = 4.0;

    private static final double TITLE_GRAPHIC_INSET1 = 5.0;

    private static final double TITLE_GRAPHIC_INSET2 = 3.0;

    private static final double TITLE_GRAPHIC_INSET3 = 2.0;

    /**
     * Left strip colour when the set is used to train; TESTING_STYLE colours the right strip when
     * used to test, and INACTIVE_STYLE greys out whichever strip is off.
     */
    private static final String TRAINING_STYLE = "-fx-background-color: royalblue";

    private static final String TESTING_STYLE = "-fx-background-color: derive(limegreen, -15.0%)";

    private static final String INACTIVE_STYLE = "-fx-background-color: derive(slategray, 25.0%)";

    /**
     * Passed as the first constructor argument of the FXBufferedThread that receives generate
     * requests.
     */
    private static final long SLEEP_GENERATE_TIME = 400L;

    /**
     * Owning viewer; it supplies the main controller, the NMD project and the resident-action
     * registry used to refresh buttons.
     */
    private NMDFXDatasetViewerController datasetController;

    private NMDProject nmdProject;

    /**
     * Bound model; null until setRandomGeometry receives a value, and reset only through that
     * method.
     */
    private RandomGeometry randomGeometry;

    /**
     * Owner callbacks for the context menu items and the remove button; each is invoked only when
     * non-null.
     */
    private EventHandler<ActionEvent> onBroughtUp;

    private EventHandler<ActionEvent> onBroughtDown;

    private EventHandler<ActionEvent> onRemoved;

    /**
     * Created lazily on the first press of the generate button and reused for every later press.
     */
    private FXBufferedThread generateThread;

    @FXML
    private TitledPane randomPane;

    @FXML
    private Button removeButton;

    @FXML
    private CheckBox trainingCheck;

    @FXML
    private Label trainingLabel;

    @FXML
    private CheckBox testingCheck;

    @FXML
    private Label testingLabel;

    @FXML
    private ComboBox<RandomGeometryMethod> methodCombo;

    @FXML
    private TextField numGeomsField;

    @FXML
    private TextField shiftLengthField;

    /**
     * Parameter panes that statusOfMethodCombo moves in and out of generateVBox so that only the
     * one matching the chosen method is shown.
     */
    @FXML
    private GridPane shiftLengthPane;

    @FXML
    private Button mdCalcButton;

    @FXML
    private GridPane mdCalcPane;

    @FXML
    private Button mcCalcButton;

    @FXML
    private GridPane mcCalcPane;

    @FXML
    private VBox generateVBox;

    @FXML
    private Button generateButton;

    @FXML
    private Button qeRunButton;

    @FXML
    private Button qeResultButton;

    /**
     * The super call has to come first, so it null-guards the main-controller lookup itself; the
     * explicit check then throws IllegalArgumentException for a null viewer. The NMD project is
     * read once here and not refreshed later.
     */
    protected NMDFXRandomGeometryController(NMDFXDatasetViewerController datasetController) {
        super(datasetController == null ? null : datasetController.getMainController());

        if (datasetController == null) {
            throw new IllegalArgumentException("datasetController is null.");
        }
        this.datasetController = datasetController;

        this.nmdProject = this.datasetController.getNMDProject();
        this.randomGeometry = null;

        this.onBroughtUp = null;
        this.onBroughtDown = null;
        this.onRemoved = null;

        this.generateThread = null;
    }

    /**
     * Rebinds the panel. Passing the current instance, or one equal to it, returns at once, so
     * callbacks are not installed twice; null to null is also a no-op. A new non-null model gets
     * its two callbacks, and every control is then refreshed from it.
     */
    protected void setRandomGeometry(RandomGeometry randomGeometry) {
        if (this.randomGeometry == null) {
            if (this.randomGeometry == randomGeometry) {
                return;
            }

        } else {
            if (this.randomGeometry.equals(randomGeometry)) {
                return;
            }
        }

        this.randomGeometry = randomGeometry;

        if (this.randomGeometry != null) {
            // On an index change the title number is rebuilt and, when the project has a tab
            // controller, that tab's title is refreshed too.
            this.randomGeometry.setOnIndexChanged(changed -> {
                this.updateRandomPane();

                NLFXProjectController projectController = null;

                Project project = this.randomGeometry == null ? null : this.randomGeometry.getProject();
                if (project != null && this.mainController != null) {
                    projectController = this.mainController.getProjectController(project);
                }

                if (projectController != null) {
                    projectController.changeTitle();
                }
            });

            // Answers a running query by first clearing the flag, then setting it again only if
            // the running manager holds a node for the project or a LAMMPS, Metropolis or ManyQE
            // calculation is in progress.
            this.randomGeometry.setOnRunningAsked(asked -> {
                if (this.randomGeometry == null) {
                    return;
                }

                this.randomGeometry.setRunning(false);

                Project project = this.randomGeometry.getProject();
                if (project != null) {
                    if (RunningManager.getInstance().getNode(project) != null ||
                            CalculationsStatus.lammpsIsCalculating(project) ||
                            CalculationsStatus.metropolisIsCalculating(project) ||
                            CalculationsStatus.manyqeIsCalculating(project)) {
                        this.randomGeometry.setRunning(true);
                    }
                }
            });
        }

        // Values go into the checks and combo before their status methods run, because the status
        // methods read the controls rather than the model. A control whose value changes here
        // fires its listener, which writes the model value back unchanged.
        this.updateRandomPane();
        this.updateTrainingCheck();
        this.updateTestingCheck();
        this.statusOfChecks();
        this.updateMethodCombo();
        this.statusOfMethodCombo();
        this.updateNumGeomsField();
        this.updateShiftLengthField();
        this.statusOfMdCalcButton();
        this.statusOfMcCalcButton();
        this.statusOfGenerateButton();
        this.statusOfQeRunButton();
        this.statusOfQeResultButton();
    }

    /**
     * Runs after FXML injection and wires every control before any model is bound, so the update
     * methods here return early and values arrive later through setRandomGeometry.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.setupRandomPane();
        this.setupRemoveButton();

        this.setupTrainingCheck();
        this.setupTestingCheck();
        this.statusOfChecks();

        this.setupMethodCombo();
        this.setupNumGeomsField();
        this.setupShiftLengthField();

        this.setupMdCalcButton();
        this.setupMcCalcButton();

        this.setupGenerateButton();

        this.setupQeRunButton();
        this.setupQeResultButton();

        // The action captures only a weak reference, so this registration alone does not keep the
        // controller reachable; once collected, the action does nothing. The remove button also
        // unregisters it explicitly.
        WeakReference<NMDFXRandomGeometryController> ref = new WeakReference<>(this);
        this.datasetController.addResidentAction(this, () -> {
            NMDFXRandomGeometryController obj = ref.get();
            if (obj != null) {
                obj.statusOfMdCalcButton();
                obj.statusOfMcCalcButton();
                obj.statusOfQeRunButton();
                obj.statusOfQeResultButton();
            }
        });
    }

    private void setupRandomPane() {
        if (this.randomPane == null) {
            return;
        }

        ContextMenu contextMenu = this.contextMenuOfRandomPane();
        if (contextMenu != null) {
            this.randomPane.setContextMenu(contextMenu);
        }

        // ENTER toggles expansion, ESCAPE only collapses an expanded pane, and Shortcut+D runs the
        // same handler as the remove button; handled keys are consumed.
        this.randomPane.setOnKeyPressed(event -> {
            if (event == null) {
                return;
            }

            KeyCode code = event.getCode();
            if (code == null) {
                return;
            }

            if (code == KeyCode.ENTER) {
                this.randomPane.setExpanded(!this.randomPane.isExpanded());
                event.consume();

            } else if (code == KeyCode.ESCAPE) {
                if (this.randomPane.isExpanded()) {
                    this.randomPane.setExpanded(false);
                    event.consume();
                }

            } else if (event.isShortcutDown() && code == KeyCode.D) {
                this.pushRemoveButton();
                event.consume();
            }
        });

        this.updateRandomPane();
    }

    /**
     * Builds the Delete, Bring Up and Bring Down menu; Delete goes through pushRemoveButton, the
     * other two forward to the owner callbacks.
     */
    private ContextMenu contextMenuOfRandomPane() {

        MenuItem deleteMenuItem = new MenuItem("Delete");
        deleteMenuItem.setOnAction(event -> this.pushRemoveButton());

        MenuItem bringUpMenuItem = new MenuItem("Bring Up");
        bringUpMenuItem.setOnAction(event -> {
            if (this.onBroughtUp != null) {
                this.onBroughtUp.handle(event);
            }
        });

        MenuItem bringDownMenuItem = new MenuItem("Bring Down");
        bringDownMenuItem.setOnAction(event -> {
            if (this.onBroughtDown != null) {
                this.onBroughtDown.handle(event);
            }
        });

        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getItems().add(deleteMenuItem);
        contextMenu.getItems().add(bringUpMenuItem);
        contextMenu.getItems().add(bringDownMenuItem);

        // Recomputed on each showing from the model's index and size. With size 3: index 0
        // disables Bring Up, index 2 disables Bring Down because 2 is not below size-1, index 1
        // leaves both enabled, and index -1 disables both. With no model both stay enabled.
        contextMenu.setOnShowing(event -> {
            if (this.randomGeometry == null) {
                bringUpMenuItem.setDisable(false);
                bringDownMenuItem.setDisable(false);
                return;
            }

            int size = this.randomGeometry.getSize();
            int index = this.randomGeometry.getIndex();

            if (bringUpMenuItem != null) {
                bringUpMenuItem.setDisable(index <= 0);
            }

            if (bringDownMenuItem != null) {
                bringDownMenuItem.setDisable(index < 0 || (size - 1) <= index);
            }
        });

        return contextMenu;
    }

    protected void setOnBroughtUp(EventHandler<ActionEvent> value) {
        this.onBroughtUp = value;
    }

    protected void setOnBroughtDown(EventHandler<ActionEvent> value) {
        this.onBroughtDown = value;
    }

    /**
     * Builds a fresh title text and graphic on each call. The number is one-based: index 0 shows
     * "#1", and with no model the index is -1, so it shows "#0".
     */
    private void updateRandomPane() {
        if (this.randomPane == null) {
            return;
        }

        int index = this.randomGeometry == null ? -1 : this.randomGeometry.getIndex();
        this.randomPane.setText(new StringBuilder(" Random Geometries  #").append(index + 1).toString());

        BorderPane graphic0 = new BorderPane();
        BorderPane graphic1 = new BorderPane();
        BorderPane graphic2 = new BorderPane();
        BorderPane graphic3 = new BorderPane();

        graphic0.setPrefHeight(TITLE_GRAPHIC_HEIGHT);
        graphic0.setPrefWidth(TITLE_GRAPHIC_HEIGHT);
        graphic1.setPrefHeight(TITLE_GRAPHIC_HEIGHT);
        graphic1.setPrefWidth(TITLE_GRAPHIC_WIDTH);
        graphic2.setPrefHeight(TITLE_GRAPHIC_HEIGHT);
        graphic2.setPrefWidth(TITLE_GRAPHIC_WIDTH);
        graphic3.setPrefHeight(TITLE_GRAPHIC_HEIGHT);
        graphic3.setPrefWidth(TITLE_GRAPHIC_WIDTH);

        NMDProjectRandomGeometry projectRandomGeometry = null;
        if (this.randomGeometry != null) {
            projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        }

        // Strip colours come from the persisted settings; with no settings object both strips show
        // the inactive grey.
        if (projectRandomGeometry != null && projectRandomGeometry.isUsedToTrain()) {
            graphic1.setStyle(TRAINING_STYLE);
        } else {
            graphic1.setStyle(INACTIVE_STYLE);
        }

        if (projectRandomGeometry != null && projectRandomGeometry.isUsedToTest()) {
            graphic3.setStyle(TESTING_STYLE);
        } else {
            graphic3.setStyle(INACTIVE_STYLE);
        }

        BorderPane.setMargin(graphic1, new Insets(TITLE_GRAPHIC_INSET3, 0.0, TITLE_GRAPHIC_INSET3, TITLE_GRAPHIC_INSET1));
        BorderPane.setMargin(graphic3, new Insets(TITLE_GRAPHIC_INSET3, TITLE_GRAPHIC_INSET2, TITLE_GRAPHIC_INSET3, 0.0));

        graphic0.setLeft(graphic1);
        graphic0.setCenter(graphic2);
        graphic0.setRight(graphic3);

        // Wrapped in a Group so the title lays the graphic out at its preferred size.
        this.randomPane.setGraphic(new Group(graphic0));
    }

    private void setupRemoveButton() {
        if (this.removeButton == null) {
            return;
        }

        this.removeButton.setText("");
        this.removeButton.getStyleClass().add(CTRL_GRAPHIC_CLASS);
        this.removeButton.setGraphic(SVGLibrary.getGraphic(SVGData.MINUS, CTRL_GRAPHIC_SIZE, null, CTRL_GRAPHIC_CLASS));

        // The resident refresh action is removed before the owner is told, so a removed panel
        // stops receiving status refreshes.
        this.removeButton.setOnAction(event -> {
            this.datasetController.removeResidentAction(this);
            if (this.onRemoved != null) {
                this.onRemoved.handle(event);
            }
        });
    }

    /**
     * Runs whatever handler the remove button currently holds with a new ActionEvent, so keyboard
     * and menu removal follow the same path as a click.
     */
    private void pushRemoveButton() {
        if (this.removeButton == null) {
            return;
        }

        EventHandler<ActionEvent> handler = this.removeButton.getOnAction();
        if (handler != null) {
            handler.handle(new ActionEvent());
        }
    }

    protected void setOnRemoveButtonPressed(EventHandler<ActionEvent> value) {
        this.onRemoved = value;
    }

    private void setupTrainingCheck() {
        if (this.trainingCheck == null) {
            return;
        }

        // ENTER toggles the box; ESCAPE hands focus back to the title pane through runLater, after
        // this key event has been handled. Both keys are consumed.
        this.trainingCheck.setOnKeyPressed(event -> {
            if (event == null) {
                return;
            }

            if (event.getCode() == KeyCode.ENTER) {
                this.trainingCheck.setSelected(!this.trainingCheck.isSelected());
                event.consume();

            } else if (event.getCode() == KeyCode.ESCAPE) {
                Platform.runLater(() -> {
                    if (this.randomPane != null) {
                        this.randomPane.requestFocus();
                    }
                });
                event.consume();
            }
        });

        if (this.trainingLabel != null) {
            // Clicking the label toggles the box, then focus moves to the box on a later pulse.
            this.trainingLabel.setOnMousePressed(event -> {
                this.trainingCheck.setSelected(!this.trainingCheck.isSelected());
                Platform.runLater(() -> this.trainingCheck.requestFocus());
            });
        }

        this.updateTrainingCheck();

        // Any selection change stores the training flag and recolours the title strips and the
        // check warning; with no model bound it returns before recolouring.
        this.trainingCheck.selectedProperty().addListener(observable -> {
            if (this.randomGeometry == null) {
                return;
            }

            NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
            if (projectRandomGeometry != null) {
                projectRandomGeometry.setUsedToTrain(this.trainingCheck.isSelected());
            }

            this.updateRandomPane();
            this.statusOfChecks();
        });
    }

    /**
     * Leaves the box unchanged when no model or no settings object exists, so the previous
     * selection stays on screen.
     */
    private void updateTrainingCheck() {
        if (this.trainingCheck == null) {
            return;
        }

        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        if (projectRandomGeometry != null) {
            this.trainingCheck.setSelected(projectRandomGeometry.isUsedToTrain());
        }
    }

    private void setupTestingCheck() {
        if (this.testingCheck == null) {
            return;
        }

        // Same key handling as the training box: ENTER toggles, ESCAPE returns focus to the title
        // pane later.
        this.testingCheck.setOnKeyPressed(event -> {
            if (event == null) {
                return;
            }

            if (event.getCode() == KeyCode.ENTER) {
                this.testingCheck.setSelected(!this.testingCheck.isSelected());
                event.consume();

            } else if (event.getCode() == KeyCode.ESCAPE) {
                Platform.runLater(() -> {
                    if (this.randomPane != null) {
                        this.randomPane.requestFocus();
                    }
                });
                event.consume();
            }
        });

        if (this.testingLabel != null) {
            this.testingLabel.setOnMousePressed(event -> {
                this.testingCheck.setSelected(!this.testingCheck.isSelected());
                Platform.runLater(() -> this.testingCheck.requestFocus());
            });
        }

        this.updateTestingCheck();

        // Mirror of the training listener, storing the testing flag instead.
        this.testingCheck.selectedProperty().addListener(observable -> {
            if (this.randomGeometry == null) {
                return;
            }

            NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
            if (projectRandomGeometry != null) {
                projectRandomGeometry.setUsedToTest(this.testingCheck.isSelected());
            }

            this.updateRandomPane();
            this.statusOfChecks();
        });
    }

    private void updateTestingCheck() {
        if (this.testingCheck == null) {
            return;
        }

        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        if (projectRandomGeometry != null) {
            this.testingCheck.setSelected(projectRandomGeometry.isUsedToTest());
        }
    }

    /**
     * With both boxes unchecked all four nodes turn red; checking either one clears all four
     * styles. A missing check box counts as unchecked.
     */
    private void statusOfChecks() {
        boolean trainingMode = this.trainingCheck == null ? false : this.trainingCheck.isSelected();
        boolean testingMode = this.testingCheck == null ? false : this.testingCheck.isSelected();

        if (trainingMode || testingMode) {
            if (this.trainingCheck != null) {
                this.trainingCheck.setStyle(null);
            }

            if (this.trainingLabel != null) {
                this.trainingLabel.setStyle(null);
            }

            if (this.testingCheck != null) {
                this.testingCheck.setStyle(null);
            }

            if (this.testingLabel != null) {
                this.testingLabel.setStyle(null);
            }

        } else {
            if (this.trainingCheck != null) {
                this.trainingCheck.setStyle(ERROR_STYLE_CHECK);
            }

            if (this.trainingLabel != null) {
                this.trainingLabel.setStyle(ERROR_STYLE_LABEL);
            }

            if (this.testingCheck != null) {
                this.testingCheck.setStyle(ERROR_STYLE_CHECK);
            }

            if (this.testingLabel != null) {
                this.testingLabel.setStyle(ERROR_STYLE_LABEL);
            }
        }
    }

    /**
     * Offers exactly three methods in this order, replacing any items loaded from FXML.
     */
    private void setupMethodCombo() {
        if (this.methodCombo == null) {
            return;
        }

        this.methodCombo.getItems().clear();
        this.methodCombo.getItems().add(RandomGeometryMethod.ATOMIC_SHIFT);
        this.methodCombo.getItems().add(RandomGeometryMethod.MD_TRAJECTORY);
        this.methodCombo.getItems().add(RandomGeometryMethod.METROPOLIS);

        this.setupControlNode(this.methodCombo);

        String prompt = this.methodCombo.getPromptText();
        if (prompt != null && !prompt.isEmpty()) {
            this.methodCombo.setTooltip(new Tooltip(prompt));
        }

        this.updateMethodCombo();
        this.statusOfMethodCombo();

        // The visible parameter pane is swapped before the model check, so it follows the
        // selection even when no model is bound.
        this.methodCombo.setOnAction(event -> {
            this.statusOfMethodCombo();

            if (this.randomGeometry == null) {
                return;
            }

            NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
            if (projectRandomGeometry != null) {
                projectRandomGeometry.setMethod(this.methodCombo.getValue());
            }
        });
    }

    /**
     * ATOMIC_SHIFT shows the shift-length pane, MD_TRAJECTORY the MD calculator pane, METROPOLIS
     * the Metropolis calculator pane; a null method leaves the children as they are. Panes are
     * appended, so an added pane ends up last in generateVBox.
     */
    private void statusOfMethodCombo() {
        if (this.methodCombo == null) {
            return;
        }

        if (this.generateVBox != null) {
            List<Node> children = this.generateVBox.getChildren();
            RandomGeometryMethod method = this.methodCombo.getValue();

            if (method == RandomGeometryMethod.ATOMIC_SHIFT) {
                if (this.mdCalcPane != null && children.contains(this.mdCalcPane)) {
                    children.remove(this.mdCalcPane);
                }

                if (this.mcCalcPane != null && children.contains(this.mcCalcPane)) {
                    children.remove(this.mcCalcPane);
                }

                if (this.shiftLengthPane != null && !children.contains(this.shiftLengthPane)) {
                    children.add(this.shiftLengthPane);
                }

            } else if (method == RandomGeometryMethod.MD_TRAJECTORY) {
                if (this.shiftLengthPane != null && children.contains(this.shiftLengthPane)) {
                    children.remove(this.shiftLengthPane);
                }

                if (this.mcCalcPane != null && children.contains(this.mcCalcPane)) {
                    children.remove(this.mcCalcPane);
                }

                if (this.mdCalcPane != null && !children.contains(this.mdCalcPane)) {
                    children.add(this.mdCalcPane);
                }

            } else if (method == RandomGeometryMethod.METROPOLIS) {
                if (this.shiftLengthPane != null && children.contains(this.shiftLengthPane)) {
                    children.remove(this.shiftLengthPane);
                }

                if (this.mdCalcPane != null && children.contains(this.mdCalcPane)) {
                    children.remove(this.mdCalcPane);
                }

                if (this.mcCalcPane != null && !children.contains(this.mcCalcPane)) {
                    children.add(this.mcCalcPane);
                }
            }
        }
    }

    private void updateMethodCombo() {
        if (this.methodCombo == null) {
            return;
        }

        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        if (projectRandomGeometry != null) {
            this.methodCombo.setValue(projectRandomGeometry.getMethod());
        }
    }

    private void setupNumGeomsField() {
        if (this.numGeomsField == null) {
            return;
        }

        this.setupControlNode(this.numGeomsField);

        String prompt = this.numGeomsField.getPromptText();
        if (prompt != null && !prompt.isEmpty()) {
            this.numGeomsField.setTooltip(new Tooltip(prompt));
        }

        this.updateNumGeomsField();
        this.statusOfNumGeomsField();

        // Each edit revalidates the text and stores the parsed count, which is -1 for blank or
        // unparseable input.
        this.numGeomsField.textProperty().addListener(observable -> {
            this.statusOfNumGeomsField();

            if (this.randomGeometry == null) {
                return;
            }

            NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
            if (projectRandomGeometry != null) {
                projectRandomGeometry.setTotalGeometries(this.valueOfNumGeomsField());
            }
        });

        // setOnKeyPressed replaces the handler that setupControlNode installed on this field, so
        // here ENTER runs the generate action and ESCAPE is not handled by this controller.
        this.numGeomsField.setOnKeyPressed(event -> {
            if (event != null && KeyCode.ENTER == event.getCode()) {
                if (this.generateButton == null) {
                    return;
                }

                EventHandler<ActionEvent> handler = this.generateButton.getOnAction();
                if (handler != null) {
                    handler.handle(new ActionEvent());
                }

                event.consume();
            }
        });
    }

    /**
     * Trimmed integer parse: " 12 " gives 12, while "" or "12.5" gives -1. "0" and negative
     * numbers parse as they are and are flagged only by statusOfNumGeomsField.
     */
    private int valueOfNumGeomsField() {
        if (this.numGeomsField == null) {
            return -1;
        }

        String text = this.numGeomsField.getText();
        text = text == null ? null : text.trim();

        int value = -1;

        if (text != null && !text.isEmpty()) {
            try {
                value = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                value = -1;
            }
        }

        return value;
    }

    /**
     * A disabled field is never flagged; otherwise only a count above zero clears the red style,
     * so 0, -5 and unparseable text all show red.
     */
    private void statusOfNumGeomsField() {
        if (this.numGeomsField == null) {
            return;
        }

        if (this.numGeomsField.isDisable()) {
            this.numGeomsField.setStyle(null);

        } else {
            int value = this.valueOfNumGeomsField();
            if (value > 0) {
                this.numGeomsField.setStyle(null);

            } else {
                this.numGeomsField.setStyle(ERROR_STYLE_CTRL);
            }
        }
    }

    /**
     * Only positive counts are written, so a stored value of 0 or -1 leaves whatever text the
     * field already holds.
     */
    private void updateNumGeomsField() {
        if (this.numGeomsField == null) {
            return;
        }

        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        int numGeoms = projectRandomGeometry == null ? -1 : projectRandomGeometry.getTotalGeometries();

        if (numGeoms > 0) {
            this.numGeomsField.setText(Integer.toString(numGeoms));
        }
    }

    private void setupShiftLengthField() {
        if (this.shiftLengthField == null) {
            return;
        }

        this.setupControlNode(this.shiftLengthField);

        String prompt = this.shiftLengthField.getPromptText();
        if (prompt != null && !prompt.isEmpty()) {
            // The tooltip prefixes the FXML prompt with "r > 0, " to state the accepted range.
            this.shiftLengthField.setTooltip(new Tooltip(new StringBuilder("r > 0, ").append(prompt).toString()));
        }

        this.updateShiftLengthField();
        this.statusOfShiftLengthField();

        // Each edit revalidates and stores the parsed length, which is -1.0 for blank or rejected
        // text.
        this.shiftLengthField.textProperty().addListener(observable -> {
            this.statusOfShiftLengthField();

            if (this.randomGeometry == null) {
                return;
            }

            NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
            if (projectRandomGeometry != null) {
                projectRandomGeometry.setShiftingLength(this.valueOfShiftLengthField());
            }
        });

        // Replaces the setupControlNode handler on this field too, so ENTER runs the generate
        // action here.
        this.shiftLengthField.setOnKeyPressed(event -> {
            if (event != null && KeyCode.ENTER == event.getCode()) {
                if (this.generateButton == null) {
                    return;
                }

                EventHandler<ActionEvent> handler = this.generateButton.getOnAction();
                if (handler != null) {
                    handler.handle(new ActionEvent());
                }

                event.consume();
            }
        });
    }

    /**
     * Parsed with Calculator.expr; blank text and a NumberFormatException both give -1.0, which
     * the status check marks as invalid.
     */
    private double valueOfShiftLengthField() {
        if (this.shiftLengthField == null) {
            return -1.0;
        }

        String text = this.shiftLengthField.getText();
        text = text == null ? null : text.trim();

        double value = -1.0;

        if (text != null && !text.isEmpty()) {
            try {
                value = Calculator.expr(text);
            } catch (NumberFormatException e) {
                value = -1.0;
            }
        }

        return value;
    }

    /**
     * The disabled state is not consulted here; only a value above 0.0 clears the red style.
     */
    private void statusOfShiftLengthField() {
        if (this.shiftLengthField == null) {
            return;
        }

        double value = this.valueOfShiftLengthField();
        if (value > 0.0) {
            this.shiftLengthField.setStyle(null);
        } else {
            this.shiftLengthField.setStyle(ERROR_STYLE_CTRL);
        }
    }

    /**
     * Written through SmartFromatter and only when positive, so a stored -1.0 keeps the current
     * text.
     */
    private void updateShiftLengthField() {
        if (this.shiftLengthField == null) {
            return;
        }

        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        double shiftLength = projectRandomGeometry == null ? -1.0 : projectRandomGeometry.getShiftingLength();

        if (shiftLength > 0.0) {
            this.shiftLengthField.setText(SmartFromatter.formatDouble(shiftLength));
        }
    }

    private void setupMdCalcButton() {
        if (this.mdCalcButton == null) {
            return;
        }

        // Short text, so a trailing space separates the label from the icon on its right.
        this.setupCalculatorButton(this.mdCalcButton, SVGData.CALCULATOR, false);
        this.statusOfMdCalcButton();

        // Opens the LAMMPS tab, asking for results when a calculation is running or has finished.
        this.mdCalcButton.setOnAction(event -> {
            Project project = this.randomGeometry.getProject();
            boolean calculating = CalculationsStatus.lammpsIsCalculating(project);
            boolean hasCalculated = CalculationsStatus.lammpsHasCalculated(project);

            this.openProjectTab(ProjectMode.LAMMPS, calculating || hasCalculated);
        });
    }

    /**
     * Red while LAMMPS has produced no result; the resident action calls this again as calculation
     * status changes.
     */
    private void statusOfMdCalcButton() {
        if (this.mdCalcButton == null) {
            return;
        }

        if (this.randomGeometry == null) {
            return;
        }

        Project project = this.randomGeometry.getProject();

        boolean hasCalculated = CalculationsStatus.lammpsHasCalculated(project);
        if (hasCalculated) {
            this.updateCalculatorButton(this.mdCalcButton, SVGData.CALCULATOR, null, false);

        } else {
            this.updateCalculatorButton(this.mdCalcButton, SVGData.CALCULATOR, ERROR_STYLE_OPRT, false);
        }
    }

    private void setupMcCalcButton() {
        if (this.mcCalcButton == null) {
            return;
        }

        this.setupCalculatorButton(this.mcCalcButton, SVGData.CALCULATOR, true);
        this.statusOfMcCalcButton();

        // Copies NNP output into the Metropolis project before opening its tab. The warning uses
        // show rather than showAndWait, so the tab opens whether or not anything was copied.
        this.mcCalcButton.setOnAction(event -> {
            Project project = this.randomGeometry.getProject();

            boolean calculating = CalculationsStatus.metropolisIsCalculating(project);
            boolean hasCalculated = CalculationsStatus.metropolisHasCalculated(project);

            boolean imported = this.importNNPtoMetropolis(project);
            if (!imported) {
                Alert alert = new Alert(AlertType.WARNING);
                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);
                alert.setHeaderText("There are not any calculated NNP's data.");

                alert.show();
            }

            this.openProjectTab(ProjectMode.NNMetropolis, calculating || hasCalculated);
        });
    }

    private void statusOfMcCalcButton() {
        if (this.mcCalcButton == null) {
            return;
        }

        if (this.randomGeometry == null) {
            return;
        }

        Project project = this.randomGeometry.getProject();

        boolean hasCalculated = CalculationsStatus.metropolisHasCalculated(project);
        if (hasCalculated) {
            this.updateCalculatorButton(this.mcCalcButton, SVGData.CALCULATOR, null, true);

        } else {
            this.updateCalculatorButton(this.mcCalcButton, SVGData.CALCULATOR, ERROR_STYLE_OPRT, true);
        }
    }

    private void setupGenerateButton() {
        if (this.generateButton == null) {
            return;
        }

        this.setupOperationButton(this.generateButton, SVGData.GEAR);
        this.statusOfGenerateButton();

        // Each press hands the work to generateThread instead of running it inside the event
        // handler.
        this.generateButton.setOnAction(event -> {
            if (this.generateThread == null) {
                this.generateThread = new FXBufferedThread(SLEEP_GENERATE_TIME, true);
            }

            this.generateThread.runLater(() -> {
                if (this.randomGeometry == null) {
                    return;
                }

                Project project = this.randomGeometry.getProject();
                if (project == null) {
                    return;
                }

                // If a ManyQE calculation may be running, the user must answer YES; closing the
                // dialog or choosing NO abandons generation.
                boolean calculating = CalculationsStatus.manyqeIsCalculating(project);
                if (calculating) {
                    Alert alert = new Alert(AlertType.WARNING);
                    NLFXMain.initializeStyleSheets(alert);
                    NLFXMain.initializeDialogOwner(alert);
                    alert.setHeaderText(new StringBuilder("Calculations of Q.E. may be running.")
                            .append(System.lineSeparator()).append("Do you really generate new Random Geometries ?").toString());

                    alert.getButtonTypes().clear();
                    alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

                    Optional<ButtonType> optButtonType = alert.showAndWait();
                    if (optButtonType == null || !optButtonType.isPresent()) {
                        return;
                    }

                    ButtonType buttonType = optButtonType.get();
                    if (buttonType == null || !ButtonType.YES.equals(buttonType)) {
                        return;
                    }
                }

                this.generateRandomGeometries();
            });
        });
    }

    /**
     * Red until the model records a successful generation; a null settings object counts as not
     * generated.
     */
    private void statusOfGenerateButton() {
        if (this.generateButton == null) {
            return;
        }

        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        boolean generated = projectRandomGeometry == null ? false : projectRandomGeometry.isGenerated();

        if (generated) {
            this.updateOperationButton(this.generateButton, SVGData.GEAR, null);

        } else {
            this.updateOperationButton(this.generateButton, SVGData.GEAR, ERROR_STYLE_OPRT);
        }
    }

    /**
     * ATOMIC_SHIFT generates at once. MD_TRAJECTORY and METROPOLIS first download results through
     * the matching tab and generate in its completion callback. A null method, or one of those two
     * without a project, does nothing.
     */
    private void generateRandomGeometries() {
        if (this.mainController == null) {
            return;
        }

        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        RandomGeometryMethod method = projectRandomGeometry == null ? null : projectRandomGeometry.getMethod();

        if (method == RandomGeometryMethod.ATOMIC_SHIFT) {
            this.runGenerator();

        } else {
            Project project = this.randomGeometry.getProject();
            if (project != null) {
                SampleGeometry sampleGeometry = this.randomGeometry.getSampleGeometry();
                Project refProject = sampleGeometry == null ? null : sampleGeometry.getProject();

                TabsOperator tabsOperator = new TabsOperator(this.mainController, this.nmdProject);
                if (method == RandomGeometryMethod.MD_TRAJECTORY) {
                    tabsOperator.downloadAtLammpsTab(project, refProject, downloaded -> {
                        this.runGenerator();
                    });

                } else if (method == RandomGeometryMethod.METROPOLIS) {
                    tabsOperator.downloadAtMetropolisTab(project, refProject, downloaded -> {
                        this.runGenerator();
                    });
                }
            }
        }
    }

    /**
     * Shows a cancellable progress dialog, runs the generator on a new thread, records the outcome
     * in the model and saves it, then closes the dialog and reports failure on the FX thread.
     */
    private void runGenerator() {
        if (this.randomGeometry == null) {
            return;
        }

        Alert alertMessage = new Alert(AlertType.INFORMATION);
        NLFXMain.initializeStyleSheets(alertMessage);
        NLFXMain.initializeDialogOwner(alertMessage);

        String message = "Generating Random Geometries";
        alertMessage.setHeaderText(new StringBuilder(message).append(" ...").toString());

        alertMessage.getButtonTypes().clear();
        alertMessage.getButtonTypes().add(ButtonType.CANCEL);

        alertMessage.show();

        // Captured once so the worker keeps writing to this model even if the panel is rebound
        // while it runs.
        RandomGeometry randomGeometry = this.randomGeometry;
        GeometriesGenerator generator = new GeometriesGenerator(randomGeometry);
        // Cancel, or any other way of hiding the dialog, stops the generator; the worker's own
        // hide after completion also calls stop.
        alertMessage.setOnHidden(event -> generator.stop());

        Thread thread = new Thread(() -> {

            // Progress text is posted to the FX thread for the last item and for about a quarter
            // of the others chosen at random, which limits runLater traffic; with size 40 the
            // final update always reads "(40/40)".
            boolean generated = generator.generateGeometries((index, size) -> {
                if (index == size - 1 || Math.random() < 0.25) {
                    Platform.runLater(() -> {
                        alertMessage.setHeaderText(new StringBuilder(message).append(" (")
                                .append(index + 1).append("/").append(size).append(")").toString());
                    });
                }
            });

            // A new generation invalidates earlier QE work: posted and downloaded flags are
            // cleared whether or not generation succeeded. Saving runs on this worker thread; only
            // the button refresh goes back to the FX thread.
            NMDProjectRandomGeometry projectRandomGeometry = randomGeometry.getProjectRandomGeometry();
            if (projectRandomGeometry != null) {
                projectRandomGeometry.setGenerated(generated);
                projectRandomGeometry.setPostedCalculation(false);
                projectRandomGeometry.setDownloadedAllQEs(false);

                if (this.nmdProject != null) {
                    this.nmdProject.saveProperty();
                }

                Platform.runLater(() -> {
                    this.statusOfGenerateButton();
                    this.statusOfQeRunButton();
                    this.statusOfQeResultButton();
                });
            }

            // Runs even when the model has no settings object, so the progress dialog is always
            // hidden and focus returns to the count field.
            Platform.runLater(() -> {
                alertMessage.hide();

                if (!generated) {
                    Alert alertError = new Alert(AlertType.ERROR);
                    NLFXMain.initializeStyleSheets(alertError);
                    NLFXMain.initializeDialogOwner(alertError);
                    alertError.setHeaderText("Cannot generate Random Geometries.");

                    alertError.show();
                }

                if (this.numGeomsField != null) {
                    this.numGeomsField.requestFocus();
                }
            });
        });
        thread.start();
    }

    private void setupQeRunButton() {
        if (this.qeRunButton == null) {
            return;
        }

        this.setupOperationButton(this.qeRunButton, SVGData.RUN);
        this.statusOfQeRunButton();

        this.qeRunButton.setOnAction(event -> {
            if (this.mainController == null) {
                return;
            }

            if (this.randomGeometry == null) {
                return;
            }

            // Opens the ManyQE tab without results and runs its calculation through the project's
            // tab controller.
            Project project = this.openProjectTab(ProjectMode.ManyQE, false);
            if (project == null) {
                return;
            }

            NLFXProjectController projectController = this.mainController.getProjectController(project);
            if (projectController == null) {
                return;
            }

            projectController.runCalculation();

            // No running node and no ManyQE calculation afterwards is treated as a run that did
            // not start, so the ManyQE tab is hidden and the grand project view shown again.
            if (RunningManager.getInstance().getNode(project) == null && !CalculationsStatus.manyqeIsCalculating(project)) {
                this.mainController.hideProject(project);

                if (this.nmdProject != null) {
                    this.mainController.showGrandProject(this.nmdProject);
                }

            } else {
                // Otherwise the project goes offline when allowed, its results open on a later
                // pulse, and the model records a posted calculation with downloads still pending
                // before being saved.
                if (project.canGoOffline()) {
                    project.goOffline();
                }

                Platform.runLater(() -> projectController.showResult());

                NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
                if (projectRandomGeometry != null) {
                    projectRandomGeometry.setPostedCalculation(true);
                    projectRandomGeometry.setDownloadedAllQEs(false);

                    if (this.nmdProject != null) {
                        this.nmdProject.saveProperty();
                    }
                }
            }
        });
    }

    /**
     * Disabled until geometries are generated. When enabled it stays red unless a calculation was
     * posted and ManyQE is calculating or has finished: not posted gives red, posted and running
     * gives normal, posted but neither running nor finished gives red.
     */
    private void statusOfQeRunButton() {
        if (this.qeRunButton == null) {
            return;
        }

        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        boolean generated = projectRandomGeometry == null ? false : projectRandomGeometry.isGenerated();
        boolean postedCalculation = projectRandomGeometry == null ? false : projectRandomGeometry.isPostedCalculation();

        if (generated) {
            this.qeRunButton.setDisable(false);
        } else {
            this.qeRunButton.setDisable(true);
        }

        if (this.qeRunButton.isDisable()) {
            this.updateOperationButton(this.qeRunButton, SVGData.RUN, null);

        } else {
            Project project = this.randomGeometry.getProject();

            boolean calculating = CalculationsStatus.manyqeIsCalculating(project);
            boolean hasCalculated = CalculationsStatus.manyqeHasCalculated(project);

            if (!postedCalculation) {
                this.updateOperationButton(this.qeRunButton, SVGData.RUN, ERROR_STYLE_OPRT);

            } else if (calculating || hasCalculated) {
                this.updateOperationButton(this.qeRunButton, SVGData.RUN, null);

            } else {
                this.updateOperationButton(this.qeRunButton, SVGData.RUN, ERROR_STYLE_OPRT);
            }
        }
    }

    private void setupQeResultButton() {
        if (this.qeResultButton == null) {
            return;
        }

        this.setupOperationButton(this.qeResultButton, SVGData.RESULT);
        this.statusOfQeResultButton();

        this.qeResultButton.setOnAction(event -> {
            this.openProjectTab(ProjectMode.ManyQE, true);
        });
    }

    /**
     * Enabled only when geometries are generated and a calculation was posted; when enabled it
     * stays red until ManyQE has a finished result.
     */
    private void statusOfQeResultButton() {
        if (this.qeResultButton == null) {
            return;
        }

        if (this.randomGeometry == null) {
            return;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
        boolean generated = projectRandomGeometry == null ? false : projectRandomGeometry.isGenerated();
        boolean postedCalculation = projectRandomGeometry == null ? false : projectRandomGeometry.isPostedCalculation();

        if (generated && postedCalculation) {
            this.qeResultButton.setDisable(false);
        } else {
            this.qeResultButton.setDisable(true);
        }

        if (this.qeResultButton.isDisable()) {
            this.updateOperationButton(this.qeResultButton, SVGData.RESULT, null);

        } else {
            Project project = this.randomGeometry.getProject();

            boolean hasCalculated = CalculationsStatus.manyqeHasCalculated(project);
            if (hasCalculated) {
                this.updateOperationButton(this.qeResultButton, SVGData.RESULT, null);

            } else {
                this.updateOperationButton(this.qeResultButton, SVGData.RESULT, ERROR_STYLE_OPRT);
            }
        }
    }

    /**
     * Returns whatever TabsOperator returns for the mode, or null without a main controller, model
     * or project, or for any other mode. The sample geometry's project is passed as reference, and
     * only ManyQE also gets the model settings.
     */
    private Project openProjectTab(ProjectMode projectMode, boolean withResult) {
        if (this.mainController == null) {
            return null;
        }

        if (this.randomGeometry == null) {
            return null;
        }

        Project project = this.randomGeometry.getProject();
        if (project == null) {
            return null;
        }

        SampleGeometry sampleGeometry = this.randomGeometry.getSampleGeometry();
        Project refProject = sampleGeometry == null ? null : sampleGeometry.getProject();

        TabsOperator tabsOperator = new TabsOperator(this.mainController, this.nmdProject);

        if (projectMode == ProjectMode.LAMMPS) {
            return tabsOperator.openLammpsTab(project, refProject, withResult);

        } else if (projectMode == ProjectMode.NNMetropolis) {
            return tabsOperator.openMetropolisTab(project, refProject, withResult);

        } else if (projectMode == ProjectMode.ManyQE) {
            NMDProjectRandomGeometry projectRandomGeometry = this.randomGeometry.getProjectRandomGeometry();
            return tabsOperator.openManyQETab(project, refProject, projectRandomGeometry, withResult);
        }

        return null;
    }

    /**
     * Copies NNP result files into the Metropolis project's directory and returns true only when
     * at least one copy succeeded and the NNP data file exists. A missing NNM or NNP project, or
     * either directory not being a directory, returns false.
     */
    private boolean importNNPtoMetropolis(Project dstProject) {
        NNMProject nnmProject = dstProject == null ? null : dstProject.getNNMProject();
        if (nnmProject == null) {
            return false;
        }

        Project srcProject = this.nmdProject == null ? null : this.nmdProject.getNNPProject();
        NNPProject nnpProject = srcProject == null ? null : srcProject.getNNPProject();
        if (nnpProject == null) {
            return false;
        }

        File dstDirectory = nnmProject.getDirectory();
        try {
            if (dstDirectory == null || !dstDirectory.isDirectory()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        File srcDirectory = nnpProject.getDirectory();
        try {
            if (srcDirectory == null || !srcDirectory.isDirectory()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // The five NNP output files, named by the NNP project, relative to its local directory.
        File dataFile = new File(srcDirectory, nnpProject.getDataFileName());
        File dataEFile = new File(srcDirectory, nnpProject.getDataEFileName());
        File dataQFile = new File(srcDirectory, nnpProject.getDataQFileName());
        File gdistFile = new File(srcDirectory, nnpProject.getGdistFileName());
        File classicalFile = new File(srcDirectory, nnpProject.getClassicalFileName());

        File[] files = {
                dataFile, dataEFile, dataQFile, gdistFile, classicalFile
        };

        Filoide filoide;
        SSHServer sshServer = srcProject.getRemoteSSHServer();
        String srcDirectoryPathForRemote = srcProject.getDirectoryPathForRemote();

        boolean copied = false;
        for (File file : files) {
            TrackedFile trackedFile = new TrackedFile(file);
            trackedFile.setParentForRemote(srcDirectoryPathForRemote);

            // Each file is resolved through FiloideFactory using the project's SSH server and
            // remote directory path; when no Filoide is returned the local file is copied as is.
            filoide = FiloideFactory.getInstance().getFiloide(trackedFile, sshServer);
            file = filoide == null ? file : filoide.getFile();

            if (file != null) {
                // The copy is evaluated before the OR, so every file is attempted, and copied
                // stays true once any copy has succeeded.
                copied = FileTools.copyAllFiles(file, dstDirectory) || copied;
            }
        }

        try {
            // Success also needs the local data file to exist; this check uses the original local
            // path, not the Filoide result. Any exception here counts as failure.
            if (copied && !dataFile.isFile()) {
                copied = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            copied = false;
        }

        return copied;
    }

    /**
     * ENTER only expands the title pane, never collapses it, and ESCAPE sends focus back to the
     * pane on a later pulse; both keys are consumed.
     */
    private void setupControlNode(Node node) {
        if (node == null) {
            return;
        }

        node.setOnKeyPressed(event -> {
            if (event == null) {
                return;
            }

            if (event.getCode() == KeyCode.ENTER) {
                if (this.randomPane != null && !this.randomPane.isExpanded()) {
                    this.randomPane.setExpanded(true);
                }
                event.consume();

            } else if (event.getCode() == KeyCode.ESCAPE) {
                Platform.runLater(() -> {
                    if (this.randomPane != null) {
                        this.randomPane.requestFocus();
                    }
                });
                event.consume();
            }
        });
    }

    /**
     * Short labels get a trailing space to separate them from the icon on the right; long-label
     * buttons keep their text and get the small font instead.
     */
    private void setupCalculatorButton(Button button, SVGData svgData, boolean longText) {
        if (button == null) {
            return;
        }

        if (!longText) {
            String text = button.getText();
            if (text != null) {
                button.setText(new StringBuilder(text).append(" ").toString());
            }
        }

        this.updateCalculatorButton(button, svgData, null, longText);

        button.setContentDisplay(ContentDisplay.RIGHT);
        button.getStyleClass().add(OPRT_GRAPHIC_CLASS);
    }

    /**
     * For long text the small-font rule is added: a null style becomes just the font size, and
     * ERROR_STYLE_OPRT becomes that string, a semicolon, then the font size. The same combined
     * style is given to the icon.
     */
    private void updateCalculatorButton(Button button, SVGData svgData, String style, boolean longText) {
        if (button == null) {
            return;
        }

        if (longText) {
            if (style == null) {
                style = SMALL_TEXT_STYLE;
            } else {
                style = new StringBuilder(style).append(";").append(SMALL_TEXT_STYLE).toString();
            }
        }

        button.setStyle(style);

        Node graphic = null;
        if (svgData != null) {
            graphic = SVGLibrary.getGraphic(svgData, OPRT_GRAPHIC_SIZE, style, OPRT_GRAPHIC_CLASS);
        }

        // A null graphic from SVGLibrary leaves the previous icon in place.
        if (graphic != null) {
            button.setGraphic(graphic);
        }
    }

    /**
     * Prefixes a space so the text sits apart from the left-aligned icon, then draws the icon
     * unstyled.
     */
    private void setupOperationButton(Button button, SVGData svgData) {
        if (button == null) {
            return;
        }

        String text = button.getText();
        if (text != null) {
            button.setText(new StringBuilder(" ").append(text).toString());
        }

        this.updateOperationButton(button, svgData, null);

        button.setAlignment(Pos.CENTER_LEFT);
        button.getStyleClass().add(OPRT_GRAPHIC_CLASS);
    }

    /**
     * The icon is wrapped in a BorderPane with a 25px left margin, which indents it inside the
     * left-aligned button; a new wrapper is built on each call.
     */
    private void updateOperationButton(Button button, SVGData svgData, String style) {
        if (button == null) {
            return;
        }

        button.setStyle(style);

        Node graphic = null;
        if (svgData != null) {
            graphic = SVGLibrary.getGraphic(svgData, OPRT_GRAPHIC_SIZE, style, OPRT_GRAPHIC_CLASS);
        }

        if (graphic != null) {
            BorderPane.setMargin(graphic, new Insets(0.0, 0.0, 0.0, OPRT_GRAPHIC_INSET));
            graphic = new BorderPane(graphic);

            button.setGraphic(graphic);
        }
    }
}
