/*
 * Fills the OC20 model combo and its info and Python buttons, and writes "pair_style oc20" plus a
 * pair_coeff naming the chosen model and the cell's elements. Picking a model rewrites both
 * commands. After a command reload, the combo reads the model back from pair_coeff. During that
 * read-back the refreshing flag makes modifyPairStyle return at once, so the input is not
 * rewritten mid-refresh.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.python.PyFXPathDialog;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tooltip;

/**
 * Builds the Open Catalyst 2020 controls and keeps them in step with pair_style oc20 and its
 * pair_coeff, in both directions.
 */
public class OC20Setupper extends ForceFieldSetupper {

    private static final double HELP_GRAPHIC_SIZE = 20.0;

    private static final String HELP_GRAPHIC_CLASS = "help-button";

    private static final double BUTTON_GRAPHIC_SIZE = 15.0;

    private static final String BUTTON_GRAPHIC_CLASS = "simple-operation-button";

    /**
     * The first entry is the default model.
     */
    private static final String[] MODEL_NAMES = new String[] { "GemNet-OC", "EquiformerV2" };

    private ComboBox<String> ocCombo;

    private Button ocInfoButton;

    private Button ocPythonButton;

    protected OC20Setupper(NLFXMainController mainController, LMInput input,
            ComboBox<String> ocCombo, Button ocInfoButton, Button ocPythonButton) {

        super(mainController, input);

        // The setupper holds all three controls from here on, so a missing one fails at
        // construction.
        if (ocCombo == null || ocInfoButton == null || ocPythonButton == null) {
            throw new IllegalArgumentException("a control is null.");
        }

        this.ocCombo = ocCombo;
        this.ocInfoButton = ocInfoButton;
        this.ocPythonButton = ocPythonButton;

        if (this.input != null) {
            // A reloaded input that is not oc20 keeps the chosen model.
            this.input.addOnCommandsRefreshed(lmInput -> {
                // setValue can fire the combo's onAction, which calls modifyPairStyle; the flag
                // makes that call return early.
                this.refreshing = true;
                this.updateValueOfOcCombo(this.ocCombo.getValue());
                this.refreshing = false;
            });
        }
    }

    @Override
    protected void setup() {
        this.ocCombo.getItems().setAll(OC20Setupper.MODEL_NAMES);
        // The value is set before onAction is attached, so this first setValue writes nothing to
        // the input.
        this.updateValueOfOcCombo(OC20Setupper.MODEL_NAMES[0]);
        this.ocCombo.setOnAction(event -> this.modifyPairStyle());

        this.ocInfoButton.setText("");
        this.ocInfoButton.setTooltip(new Tooltip("show information"));
        this.ocInfoButton.getStyleClass().add(OC20Setupper.HELP_GRAPHIC_CLASS);
        this.ocInfoButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.INFO, OC20Setupper.HELP_GRAPHIC_SIZE,
                null, OC20Setupper.HELP_GRAPHIC_CLASS));
        this.ocInfoButton.setOnAction(event -> new LMFXOpenCatalystDialog().showAndBrowse());

        this.ocPythonButton.setText("Python ");
        this.ocPythonButton.getStyleClass().add(OC20Setupper.BUTTON_GRAPHIC_CLASS);
        this.ocPythonButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.GEAR, OC20Setupper.BUTTON_GRAPHIC_SIZE,
                null, OC20Setupper.BUTTON_GRAPHIC_CLASS));
        this.ocPythonButton.setOnAction(event -> new PyFXPathDialog(this.mainController).showAndSetProperties());
    }

    /**
     * The model is the third value of pair_coeff when pair_style is oc20, else defName.
     */
    private void updateValueOfOcCombo(String defName) {
        LMCommand cmdPairStyle = this.input == null ? null : this.input.getCommand("pair_style");
        String valPairStyle = cmdPairStyle == null ? null : cmdPairStyle.getValue();

        String ocName = null;
        if ("oc20".equals(valPairStyle)) {
            LMCommand cmdPairCoeff = this.input.getCommand("pair_coeff");
            String[] values = cmdPairCoeff == null ? null : cmdPairCoeff.getValues();
            // Example: pair_coeff "* * EquiformerV2 Si O" gives EquiformerV2, even when it is not
            // among the combo's items.
            if (values != null && values.length > 2) {
                ocName = values[2].trim();
            }
        }

        this.ocCombo.setValue(ocName == null || ocName.isEmpty() ? defName : ocName);
    }

    @Override
    protected void modifyPairStyle() {
        if (this.input == null || this.refreshing) {
            return;
        }

        // Both commands are removed before the name is checked, so an empty choice leaves the
        // input with neither command.
        this.input.removeAllCommands("pair_style");
        this.input.removeAllCommands("pair_coeff");

        String name = this.ocCombo.getValue();
        name = name == null ? null : name.trim();
        if (name == null || name.isEmpty()) {
            return;
        }

        this.input.addCommand("pair_style oc20");
        // Example: the model GemNet-OC in a cell of Si and O gives "pair_coeff * * GemNet-OC Si
        // O".
        this.input.addCommand("pair_coeff * * " + name + this.mapElements());
    }
}
