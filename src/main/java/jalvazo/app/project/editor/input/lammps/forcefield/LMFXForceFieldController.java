/*
 * Loads the force-field pane from FXML with this object as its controller, which fills the @FXML
 * fields. It then builds one setupper per force field, gives each the project's cell and sets up
 * its controls. The radio group follows the project's Python environment, both at start and after
 * each command reload. Only a user's click on a radio button writes pair_style and pair_coeff.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.app.NLFXMainController;
import jalvazo.input.lammps.LMInput;
import jalvazo.project.lammps.LMProject;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;

/**
 * The force-field part of the LAMMPS editor: the choice of M3GNet or Open Catalyst 2020, whose
 * controls write pair_style and pair_coeff into the input (which saves itself).
 */
public class LMFXForceFieldController {

    private static final String FXML_NAME = "LMFXForceField.fxml";

    private NLFXMainController mainController;

    private LMProject lmProject;

    private LMInput input;

    private Node node;

    @FXML
    private ToggleGroup fieldGroup;

    @FXML
    private RadioButton m3gRadio;

    @FXML
    private ComboBox<String> m3gCombo;

    @FXML
    private ToggleButton m3gDftd3Toggle;

    @FXML
    private Button m3gInfoButton;

    @FXML
    private Button m3gPythonButton;

    @FXML
    private RadioButton ocRadio;

    @FXML
    private ComboBox<String> ocCombo;

    @FXML
    private Button ocInfoButton;

    @FXML
    private Button ocPythonButton;

    private M3GNetSetupper m3gSetupper;

    private OC20Setupper ocSetupper;

    public LMFXForceFieldController(NLFXMainController mainController, LMProject lmProject) {
        this.mainController = mainController;
        this.lmProject = lmProject;
        // Without a project the input stays null, and the setuppers then write nothing.
        this.input = lmProject == null ? null : lmProject.getInput();

        try {
            FXMLLoader loader = new FXMLLoader(LMFXForceFieldController.class.getResource(LMFXForceFieldController.FXML_NAME));
            loader.setController(this);
            this.node = loader.load();
        } catch (IOException e) {
            // If loading fails, the controls were never injected, so setup is skipped and
            // getNode() returns null.
            e.printStackTrace();
            this.node = null;
            return;
        }

        this.setupForceFields();
    }

    public Node getNode() {
        return this.node;
    }

    private void setupForceFields() {
        this.m3gSetupper = new M3GNetSetupper(this.mainController, this.input,
                this.m3gCombo, this.m3gDftd3Toggle, this.m3gInfoButton, this.m3gPythonButton);
        this.ocSetupper = new OC20Setupper(this.mainController, this.input,
                this.ocCombo, this.ocInfoButton, this.ocPythonButton);

        // Each setupper gets the cell before setup(), because its modifyPairStyle builds
        // pair_coeff from the cell's elements.
        for (ForceFieldSetupper setupper : new ForceFieldSetupper[] { this.m3gSetupper, this.ocSetupper }) {
            setupper.setCell(this.lmProject == null ? null : this.lmProject.getCell());
            setupper.setup();
        }

        // Only the chosen force field's controls are enabled.
        this.m3gCombo.disableProperty().bind(this.m3gRadio.selectedProperty().not());
        // Clearing the group's selection disables every bound control at once.
        this.m3gDftd3Toggle.disableProperty().bind(this.m3gRadio.selectedProperty().not());
        this.ocCombo.disableProperty().bind(this.ocRadio.selectedProperty().not());

        // A reload can change the environment, so the listener below re-selects the radio button
        // each time.
        this.selectForceField();
        if (this.input != null) {
            this.input.addOnCommandsRefreshed(lmInput -> this.selectForceField());
        }

        // onAction of a radio button runs on the user's choice only, not on setSelected.
        this.m3gRadio.setOnAction(event -> this.chooseForceField(this.m3gSetupper, this.m3gCombo));
        this.ocRadio.setOnAction(event -> this.chooseForceField(this.ocSetupper, this.ocCombo));
    }

    /** Selects the force field of the input's pair_style (the project's Python environment); none for any other style. */
    private void selectForceField() {
        String env = this.lmProject == null ? null : this.lmProject.getPythonEnvironment();
        if ("m3gnet".equals(env)) {
            this.fieldGroup.selectToggle(this.m3gRadio);
        } else if ("oc20".equals(env)) {
            this.fieldGroup.selectToggle(this.ocRadio);
        } else {
            // "m3gnet" selects M3GNet and "oc20" selects OC20; null or any other value leaves
            // neither selected. No commands are rewritten here.
            this.fieldGroup.selectToggle(null);
        }
    }

    /** Writes the chosen force field's pair_style and pair_coeff again, for the cell's elements of now. */
    public void modifyPairStyle() {
        // With neither radio button selected, nothing is written.
        if (this.m3gRadio.isSelected()) {
            this.m3gSetupper.modifyPairStyle();
        } else if (this.ocRadio.isSelected()) {
            this.ocSetupper.modifyPairStyle();
        }
    }

    private void chooseForceField(ForceFieldSetupper setupper, ComboBox<String> combo) {
        String value = combo.getValue();
        // An empty choice falls back to the first item, which is the default model. Setting the
        // value can also fire the combo's own onAction. Writing twice gives the same commands,
        // because modifyPairStyle removes the old ones first.
        if ((value == null || value.trim().isEmpty()) && !combo.getItems().isEmpty()) {
            combo.setValue(combo.getItems().get(0));
        }

        setupper.modifyPairStyle();
    }
}
