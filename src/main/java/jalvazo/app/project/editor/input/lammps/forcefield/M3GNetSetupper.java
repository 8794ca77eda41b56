/*
 * Keeps the M3GNet controls of the LAMMPS force field editor in step with the input's pair_style
 * and pair_coeff commands in both directions. When the input refreshes its commands, the combo
 * value and DFT-D3 toggle are read back from those commands while the inherited refreshing flag is
 * set, so listener calls to modifyPairStyle do nothing. When the user changes the model or the
 * toggle, modifyPairStyle removes both commands and writes them again from the controls. setup
 * must run once after construction; it reads current values before installing the listeners, so
 * the initial fill does not rewrite the input.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.python.PyFXPathDialog;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.com.ui.ToggleGraphics;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;

public class M3GNetSetupper extends ForceFieldSetupper {

    private static final String TOGGLE_STYLE = "-fx-base: transparent";

    private static final String TOGGLE_STYLE_YES = "toggle-graphic-on";

    private static final String TOGGLE_STYLE_NO = "toggle-graphic-off";

    private static final double TOGGLE_WIDTH = 200.0;

    private static final double TOGGLE_HEIGHT = 24.0;

    private static final double HELP_GRAPHIC_SIZE = 20.0;

    private static final String HELP_GRAPHIC_CLASS = "help-button";

    private static final double BUTTON_GRAPHIC_SIZE = 15.0;

    private static final String BUTTON_GRAPHIC_CLASS = "simple-operation-button";

    /**
     * Models offered in the combo; the first is the default chosen at setup when the input holds
     * no M3GNet pair_coeff.
     */
    private static final String[] MODEL_NAMES = new String[] { "MP-2021.2.8-EFS" };

    private ComboBox<String> m3gCombo;

    private ToggleButton m3gDftd3Toggle;

    private Button m3gInfoButton;

    private Button m3gPythonButton;

    /**
     * All four controls are required and rejected with IllegalArgumentException when null; input
     * may be null, and then no refresh listener is registered.
     */
    protected M3GNetSetupper(NLFXMainController mainController, LMInput input,
            ComboBox<String> m3gCombo, ToggleButton m3gDftd3Toggle,
            Button m3gInfoButton, Button m3gPythonButton) {

        super(mainController, input);

        if (m3gCombo == null) {
            throw new IllegalArgumentException("m3gCombo is null.");
        }
        if (m3gDftd3Toggle == null) {
            throw new IllegalArgumentException("m3gDftd3Toggle is null.");
        }
        if (m3gInfoButton == null) {
            throw new IllegalArgumentException("m3gInfoButton is null.");
        }
        if (m3gPythonButton == null) {
            throw new IllegalArgumentException("m3gPythonButton is null.");
        }

        this.m3gCombo = m3gCombo;
        this.m3gDftd3Toggle = m3gDftd3Toggle;
        this.m3gInfoButton = m3gInfoButton;
        this.m3gPythonButton = m3gPythonButton;

        if (this.input != null) {
            this.input.addOnCommandsRefreshed(lmInput -> {
                // Setting the combo value fires its action and changing the toggle fires its
                // listener, both of which call modifyPairStyle; the flag makes those calls return
                // early so reading commands does not rewrite them. A null default means that a
                // missing model name leaves the combo empty.
                this.refreshing = true;
                this.updateValueOfM3gCombo(null);
                this.updateSelectedOfM3gDftd3Toggle();
                this.refreshing = false;
            });
        }
    }

    /**
     * Order matters only in that each control is filled from the input before its change listener
     * is added.
     */
    @Override
    protected void setup() {
        this.setupM3gCombo();
        this.setupM3gDftd3Toggle();
        this.setupM3gInfoButton();
        this.setupM3gPythonButton();
    }

    private void setupM3gCombo() {
        if (this.m3gCombo == null) {
            return;
        }

        // The button cell shows the value, a name not in the list too.
        this.m3gCombo.setButtonCell(new M3GNetCell() {
            @Override
            protected void updateItem(String value, boolean empty) {
                String shown = M3GNetSetupper.this.m3gCombo.getValue();
                super.updateItem(shown, shown == null);
            }
        });
        // List cells use the plain centered cell, while the button cell above shows the combo
        // value itself.
        this.m3gCombo.setCellFactory(listView -> {
            return new M3GNetCell();
        });

        this.m3gCombo.getItems().clear();
        for (String modelName : M3GNetSetupper.MODEL_NAMES) {
            this.m3gCombo.getItems().addAll(modelName);
        }

        // Called before setOnAction is installed, so this first value reaches the combo without
        // writing back to the input.
        this.updateValueOfM3gCombo(M3GNetSetupper.MODEL_NAMES[0]);

        this.updateStatusOfM3gCombo();

        this.m3gCombo.setOnAction(event -> {
            this.updateStatusOfM3gCombo();
            this.modifyPairStyle();
        });

        // Re-checks the highlight when the combo is enabled or disabled, since a disabled combo is
        // never shown as red.
        this.m3gCombo.disableProperty().addListener(o -> {
            this.updateStatusOfM3gCombo();
        });
    }

    /**
     * Picks the model name from the input when pair_style is an M3GNet style, otherwise falls back
     * to defName.
     */
    private void updateValueOfM3gCombo(String defName) {
        if (this.m3gCombo == null) {
            return;
        }

        boolean isM3GNet = false;

        LMCommand cmdPairStyle = this.input == null ? null : this.input.getCommand("pair_style");
        String valPairStyle = cmdPairStyle == null ? null : cmdPairStyle.getValue();
        if (valPairStyle != null) {
            // Matches plain m3gnet and any variant after a slash, such as m3gnet/d3.
            if ("m3gnet".equals(valPairStyle) || valPairStyle.startsWith("m3gnet/")) {
                isM3GNet = true;
            }
        }

        String m3gName = null;

        if (isM3GNet) {
            // the model name follows "* *" in pair_coeff
            LMCommand cmdPairCoeff = this.input == null ? null : this.input.getCommand("pair_coeff");
            if (cmdPairCoeff != null) {
                String[] values = cmdPairCoeff.getValues();
                if (values != null && values.length > 2) {
                    // Example: for pair_coeff * * MP-2021.2.8-EFS Si O the values are *, *,
                    // MP-2021.2.8-EFS, Si, O, so index 2 gives the model name.
                    m3gName = values[2];
                }
                m3gName = m3gName == null ? null : m3gName.trim();
            }
        }

        // A blank or missing name falls back to defName, which is null during refresh and so
        // clears the combo.
        if (m3gName != null && !m3gName.isEmpty()) {
            this.m3gCombo.setValue(m3gName);
        } else {
            this.m3gCombo.setValue(defName);
        }
    }

    private void updateStatusOfM3gCombo() {
        if (this.m3gCombo == null) {
            return;
        }

        // An enabled combo with a null or blank value gets a red base to flag the missing model;
        // any other state clears the style.
        if (this.m3gCombo.isDisable()) {
            this.m3gCombo.setStyle(null);
        } else {
            String value = this.m3gCombo.getValue();
            value = value == null ? null : value.trim();
            if (value == null || value.isEmpty()) {
                this.m3gCombo.setStyle("-fx-base: red");
            } else {
                this.m3gCombo.setStyle(null);
            }
        }
    }

    private void setupM3gDftd3Toggle() {
        if (this.m3gDftd3Toggle == null) {
            return;
        }

        this.m3gDftd3Toggle.setText("");

        this.m3gDftd3Toggle.setStyle(M3GNetSetupper.TOGGLE_STYLE);

        // The selection is read from the input before the listener is added, so this initial
        // setting does not call modifyPairStyle.
        this.updateSelectedOfM3gDftd3Toggle();

        this.updateGraphicsOfM3gDftd3Toggle();

        this.m3gDftd3Toggle.selectedProperty().addListener(o -> {
            this.updateGraphicsOfM3gDftd3Toggle();
            this.modifyPairStyle();
        });

        // Enter flips the selection, which in turn runs the selection listener.
        this.m3gDftd3Toggle.setOnKeyPressed(event -> {
            if (event != null && event.getCode() == KeyCode.ENTER) {
                this.m3gDftd3Toggle.setSelected(!this.m3gDftd3Toggle.isSelected());
            }
        });
    }

    private void updateSelectedOfM3gDftd3Toggle() {
        if (this.m3gDftd3Toggle == null) {
            return;
        }

        boolean withDFTD3 = false;

        LMCommand cmdPairStyle = this.input == null ? null : this.input.getCommand("pair_style");
        String valPairStyle = cmdPairStyle == null ? null : cmdPairStyle.getValue();
        if (valPairStyle != null) {
            // Only the exact style m3gnet/d3 selects the toggle; plain m3gnet and any other style
            // clear it.
            if ("m3gnet/d3".equals(valPairStyle)) {
                withDFTD3 = true;
            }
        }

        if (withDFTD3) {
            this.m3gDftd3Toggle.setSelected(true);
        } else {
            this.m3gDftd3Toggle.setSelected(false);
        }
    }

    /**
     * The graphic alone shows the state, since the text is cleared at setup; it is rebuilt on each
     * selection change.
     */
    private void updateGraphicsOfM3gDftd3Toggle() {
        if (this.m3gDftd3Toggle == null) {
            return;
        }

        if (this.m3gDftd3Toggle.isSelected()) {
            this.m3gDftd3Toggle.setGraphic(
                    ToggleGraphics.getGraphic(M3GNetSetupper.TOGGLE_WIDTH, M3GNetSetupper.TOGGLE_HEIGHT,
                            true, "yes", M3GNetSetupper.TOGGLE_STYLE_YES));
        } else {
            this.m3gDftd3Toggle.setGraphic(
                    ToggleGraphics.getGraphic(M3GNetSetupper.TOGGLE_WIDTH, M3GNetSetupper.TOGGLE_HEIGHT,
                            false, "no", M3GNetSetupper.TOGGLE_STYLE_NO));
        }
    }

    private void setupM3gInfoButton() {
        if (this.m3gInfoButton == null) {
            return;
        }

        this.m3gInfoButton.setText("");
        this.m3gInfoButton.setTooltip(new Tooltip("show information"));
        this.m3gInfoButton.getStyleClass().add(M3GNetSetupper.HELP_GRAPHIC_CLASS);
        this.m3gInfoButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.INFO, M3GNetSetupper.HELP_GRAPHIC_SIZE,
                null, M3GNetSetupper.HELP_GRAPHIC_CLASS));

        this.m3gInfoButton.setOnAction(event -> {
            LMFXM3GNetDialog dialog = new LMFXM3GNetDialog();
            dialog.showAndBrowse();
        });
    }

    private void setupM3gPythonButton() {
        if (this.m3gPythonButton == null) {
            return;
        }

        this.m3gPythonButton.setText("Python ");
        this.m3gPythonButton.getStyleClass().add(M3GNetSetupper.BUTTON_GRAPHIC_CLASS);
        this.m3gPythonButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.GEAR, M3GNetSetupper.BUTTON_GRAPHIC_SIZE,
                null, M3GNetSetupper.BUTTON_GRAPHIC_CLASS));

        this.m3gPythonButton.setOnAction(event -> {
            PyFXPathDialog dialog = new PyFXPathDialog(this.mainController);
            dialog.showAndSetProperties();
        });

        // Enter runs the same handler as a click by calling the current onAction directly.
        this.m3gPythonButton.setOnKeyPressed(event -> {
            if (event != null && KeyCode.ENTER.equals(event.getCode())) {
                EventHandler<ActionEvent> handle = this.m3gPythonButton.getOnAction();
                if (handle != null) {
                    handle.handle(new ActionEvent());
                }
            }
        });
    }

    /**
     * Rebuilds the pair commands from the controls; skipped while refreshing or when there is no
     * input.
     */
    @Override
    protected void modifyPairStyle() {
        if (this.input == null || this.refreshing) {
            return;
        }

        // Both commands are removed before the name check, so a blank model leaves the input with
        // neither pair_style nor pair_coeff.
        this.input.removeAllCommands("pair_style");
        this.input.removeAllCommands("pair_coeff");

        String name = this.m3gCombo == null ? null : this.m3gCombo.getValue();
        name = name == null ? null : name.trim();
        if (name == null || name.isEmpty()) {
            return;
        }

        boolean withDFTD3 = this.m3gDftd3Toggle == null ? false : this.m3gDftd3Toggle.isSelected();

        // Example: with the toggle on and model MP-2021.2.8-EFS the input receives pair_style
        // m3gnet/d3 and pair_coeff * * MP-2021.2.8-EFS followed by the element string.
        if (withDFTD3) {
            this.input.addCommand("pair_style m3gnet/d3");
        } else {
            this.input.addCommand("pair_style m3gnet");
        }

        // mapElements comes from the parent class; its result is appended with no separator, and
        // null is treated as empty.
        String elems = this.mapElements();
        elems = elems == null ? "" : elems;
        this.input.addCommand("pair_coeff * * " + name + elems);
    }

    /**
     * Draws each item as a centered label in black inside a BorderPane graphic, with the cell text
     * left null.
     */
    private static class M3GNetCell extends ListCell<String> {

        public M3GNetCell() {
            super();
        }

        @Override
        protected void updateItem(String value, boolean empty) {
            super.updateItem(value, empty);

            // A null value or an empty cell shows an empty label, so reused cells do not keep old
            // text.
            String text = value != null && (!empty) ? value : "";

            Label label = new Label(text);
            label.setStyle("-fx-text-fill: black");

            BorderPane.setAlignment(label, Pos.CENTER);

            BorderPane pane = new BorderPane();
            pane.setCenter(label);

            this.setGraphic(pane);
            this.setText(null);
        }
    }
}
