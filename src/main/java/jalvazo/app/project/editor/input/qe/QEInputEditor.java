/*
 * Builds the JavaFX panel that edits a project's QE namelists. The toggle buttons write the
 * calculation into CONTROL through setCalculation. The combo box and text field write any "name =
 * value" line into the chosen namelist. After each edit, refresh redraws every namelist into the
 * read-only text area and re-syncs which buttons are visible and selected. Namelists are looked up
 * through the project's QEProject on every access, so a project without one gives a panel whose
 * edits do nothing.
 */
package jalvazo.app.project.editor.input.qe;

import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValue;
import jalvazo.project.Project;
import jalvazo.project.qe.QEProject;

import java.util.Arrays;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The QE editor of a project tab: one menu per calculation (scf, relax, md) setting `calculation`
 * in the CONTROL namelist, the namelists' values, and a field to set any value ("name = value").
 */
public class QEInputEditor {

    /**
     * The order here is the order of the buttons, and each index matches calcButtons.
     */
    public static final String[] CALCULATIONS = { "scf", "relax", "md" };

    /**
     * The order here sets both the combo entries and the order of the namelists in the text area;
     * the first one, CONTROL, is preselected.
     */
    private static final String[] NAMELISTS = { "CONTROL", "SYSTEM", "ELECTRONS", "IONS", "CELL" };

    private Project project;

    private VBox node;

    private ToggleButton[] calcButtons;

    private TextArea textArea;

    public QEInputEditor(Project project) {
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.project = project;

        ToggleGroup group = new ToggleGroup();
        HBox calcBox = new HBox(4.0);
        this.calcButtons = new ToggleButton[CALCULATIONS.length];
        for (int i = 0; i < CALCULATIONS.length; i++) {
            String calculation = CALCULATIONS[i];
            ToggleButton button = new ToggleButton(calculation);
            button.setToggleGroup(group);
            // Binding managed to visible lets a hidden button give up its room in the HBox, so
            // when refresh hides relax and md, scf is laid out alone.
            button.managedProperty().bind(button.visibleProperty());
            // The loop-local copy gives each button its own calculation name to pass.
            button.setOnAction(event -> this.setCalculation(calculation));
            this.calcButtons[i] = button;
            calcBox.getChildren().add(button);
        }

        this.textArea = new TextArea();
        this.textArea.setEditable(false);
        VBox.setVgrow(this.textArea, Priority.ALWAYS);

        ComboBox<String> namelistCombo = new ComboBox<>();
        namelistCombo.getItems().addAll(NAMELISTS);
        namelistCombo.setValue(NAMELISTS[0]);
        TextField valueField = new TextField();
        valueField.setPromptText("name = value");
        valueField.setOnAction(event -> {
            QENamelist namelist = this.getNamelist(namelistCombo.getValue());
            // Text without '=' is ignored and stays in the field, and so is any text when the
            // namelist is null.
            if (namelist != null && valueField.getText().contains("=")) {
                namelist.setValue(valueField.getText());
                valueField.clear();
                this.refresh();
            }
        });
        HBox.setHgrow(valueField, Priority.ALWAYS);

        this.node = new VBox(6.0, new Label("Calculation"), calcBox, this.textArea, new HBox(4.0, namelistCombo, valueField));
        this.node.setPadding(new Insets(6.0));
        this.node.setPrefWidth(320.0);
        // Runs last, because it needs calcButtons and textArea to be built already.
        this.refresh();
    }

    public Node getNode() {
        return this.node;
    }

    public List<ToggleButton> getCalculationButtons() {
        // The list is backed by the array, so it has a fixed size and holds the same button
        // objects.
        return Arrays.asList(this.calcButtons);
    }

    private QENamelist getNamelist(String name) {
        QEProject qeProject = this.project.getQEProject();
        // Null both when the project has no QEProject and whatever QEProject.getNamelist returns
        // for an unknown name.
        return qeProject == null ? null : qeProject.getNamelist(name);
    }

    /** The calculation set in CONTROL, without quotes, or null. */
    public String getCalculation() {
        QENamelist control = this.getNamelist("CONTROL");
        QEValue value = control == null ? null : control.getValue("calculation");
        String text = value == null ? null : value.getText();
        // Strips both quote kinds anywhere in the text and then trims, so 'relax' or "relax" both
        // give relax, matching the button text.
        return text == null ? null : text.replace("'", "").replace("\"", "").trim();
    }

    public void setCalculation(String calculation) {
        QENamelist control = this.getNamelist("CONTROL");
        if (control == null || calculation == null) {
            return;
        }

        // The value is written in single quotes, for example calculation = 'md', and
        // getCalculation strips them again when refresh selects the button.
        control.setValue("calculation = '" + calculation + "'");
        this.refresh();
    }

    /** Shows the values again, and only the scf menu when the project asks for it. */
    public void refresh() {
        // The key comes from the project's folder, so a flag set for one project applies to every
        // editor open on that folder.
        boolean onlyScf = QEInputEditorActions.isOnlyScfMenu(this.project);
        String calculation = this.getCalculation();
        for (ToggleButton button : this.calcButtons) {
            button.setVisible(!onlyScf || "scf".equals(button.getText()));
            // Selection is an exact text match, so a null or unlisted calculation leaves every
            // button unselected.
            button.setSelected(button.getText().equals(calculation));
        }

        StringBuilder text = new StringBuilder();
        for (String name : NAMELISTS) {
            QENamelist namelist = this.getNamelist(name);
            if (namelist != null) {
                // Appends each namelist's own string form with no separator added; absent
                // namelists are skipped.
                text.append(namelist);
            }
        }

        this.textArea.setText(text.toString());
    }
}
