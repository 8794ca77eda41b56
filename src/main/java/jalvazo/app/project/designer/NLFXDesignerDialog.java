/*
 * Shows the project's cell in an embedded molecule editor and writes an edited drawing back into
 * the cell. The cell's atoms become a V2000 molfile, with bonds guessed from covalent radii, which
 * fills the editor. Every edit refreshes a SMILES label. Apply parses the editor's molfile into
 * new atoms and copies them into the cell. The dialog is non-modal, and its Apply and Clear
 * buttons act without closing it.
 */
package jalvazo.app.project.designer;

import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.operation.dialog.AtomsDialogInitializer;
import jalvazo.com.jsme.JSMEView;
import jalvazo.com.jsme.JSMEViewFactory;
import jalvazo.project.Project;

import java.util.List;
import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;

/**
 * The Designer menu's dialog: draws the project's atoms in the molecule editor and puts the drawing back into the cell.
 */
public class NLFXDesignerDialog {

    private static final ButtonType APPLY = new ButtonType("Apply", ButtonData.APPLY);

    private static final ButtonType CLEAR = new ButtonType("Clear", ButtonData.LEFT);

    /** Covalent radii (Angstrom) used to guess bonds; others take 1.2. The editor draws every bond 1.4 long. */
    private static final String RADII = " H 0.31 B 0.84 C 0.76 N 0.71 O 0.66 F 0.57 Na 1.66 Mg 1.41 Al 1.21 Si 1.11"
            + " P 1.07 S 1.05 Cl 1.02 K 2.03 Ca 1.76 Ti 1.60 Fe 1.32 Ni 1.24 Cu 1.32 Zn 1.22 Br 1.20 I 1.39 ";

    private final Project project;

    private final Dialog<ButtonType> dialog;

    private final JSMEView jsmeView;

    private final Label smilesLabel;

    public NLFXDesignerDialog(Project project) {
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.project = project;
        this.smilesLabel = new Label();

        // The callback given to the factory loads the cell's molfile into the view and sets the
        // first SMILES text; an empty cell gives a null molfile.
        this.jsmeView = JSMEViewFactory.getInstance().createView(view -> {
            view.setMolfile(toMolfile(this.project.getCell()));
            this.updateSmiles();
        });
        this.jsmeView.setOnStructureModified(() -> this.updateSmiles());
        this.jsmeView.setPrefSize(640.0, 480.0);

        BorderPane pane = new BorderPane(this.jsmeView);
        pane.setBottom(this.smilesLabel);

        this.dialog = new Dialog<>();
        // Without modality the main window stays usable, and show() returns at once.
        this.dialog.initModality(Modality.NONE);
        this.dialog.setResizable(true);
        this.dialog.setTitle("Designer - " + project.getName());
        this.dialog.getDialogPane().setContent(pane);
        this.dialog.getDialogPane().getButtonTypes().addAll(APPLY, CLEAR, ButtonType.CLOSE);

        this.onButton(APPLY, () -> this.apply());
        this.onButton(CLEAR, () -> this.jsmeView.clear());
    }

    private void onButton(ButtonType buttonType, Runnable action) {
        // A filter runs before the dialog pane's own button handling, which would otherwise set a
        // result and close the dialog.
        this.dialog.getDialogPane().lookupButton(buttonType).addEventFilter(ActionEvent.ACTION, event -> {
            event.consume(); // keeps the dialog open
            action.run();
        });
    }

    private void updateSmiles() {
        String smiles = this.jsmeView.getSmiles();
        this.smilesLabel.setText("SMILES: " + (smiles == null ? "" : smiles));
    }

    private void apply() {
        if (applyMolfile(this.jsmeView.getMolfile(), this.project.getCell())) {
            return;
        }

        Alert alert = new Alert(Alert.AlertType.WARNING, "The drawing has no atoms: the cell is left as it was.");
        AtomsDialogInitializer.getInstance().initializeDialog(alert);
        alert.show();
    }

    public void show() {
        AtomsDialogInitializer.getInstance().initializeDialog(this.dialog);
        this.dialog.show();
    }

    /**
     * Searching for the space-bounded token keeps "C" from matching "Cl" or "Ca". For "C", the
     * text after " C " begins "0.76 N", so 0.76 is parsed up to the next space.
     */
    private static double radius(String element) {
        int index = RADII.indexOf(" " + element + " ");
        if (index < 0) {
            return 1.2;
        }

        String rest = RADII.substring(index + element.length() + 2);
        return Double.parseDouble(rest.substring(0, rest.indexOf(' ')));
    }

    /** A V2000 molfile of the cell's atoms, bonded where closer than 1.5 times the sum of covalent radii. */
    static String toMolfile(Cell cell) {
        List<Cell.Atom> atoms = cell == null ? null : cell.getAtoms();
        if (atoms == null || atoms.isEmpty()) {
            return null;
        }

        StringBuilder atomBlock = new StringBuilder();
        StringBuilder bondBlock = new StringBuilder();
        int numBonds = 0;
        for (int i = 0; i < atoms.size(); i++) {
            Cell.Atom atom = atoms.get(i);
            // Locale.ROOT keeps a dot as the decimal separator in every locale, as the fixed-width
            // molfile columns require.
            atomBlock.append(String.format(Locale.ROOT, "%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n",
                    atom.getX(), atom.getY(), atom.getZ(), atom.getElement()));

            // Each pair is tested once, against earlier atoms only, and squared distances are
            // compared to avoid a square root. Example: C at the origin and H at 1.09: the limit
            // is 1.5 × (0.76 + 0.31) = 1.605, and 1.1881 < 2.576, so the single-bond line "  1  2
            // 1  0" is written with 1-based numbers.
            for (int j = 0; j < i; j++) {
                Cell.Atom other = atoms.get(j);
                double dx = atom.getX() - other.getX();
                double dy = atom.getY() - other.getY();
                double dz = atom.getZ() - other.getZ();
                double bond = 1.5 * (radius(atom.getElement()) + radius(other.getElement()));
                if (dx * dx + dy * dy + dz * dz < bond * bond) {
                    bondBlock.append(String.format(Locale.ROOT, "%3d%3d  1  0\n", j + 1, i + 1));
                    numBonds++;
                }
            }
        }

        // The three empty header lines make the fourth line the counts line, which holds the atom
        // and bond totals in its first two 3-wide fields.
        return String.format(Locale.ROOT, "\n\n\n%3d%3d  0  0  0  0  0  0  0  0999 V2000\n", atoms.size(), numBonds)
                + atomBlock + bondBlock + "M  END\n";
    }

    /** Replaces the cell's atoms (keeping its lattice) by those of a V2000 molfile; false, leaving the cell, if none. */
    static boolean applyMolfile(String molfile, Cell cell) {
        String[] lines = (molfile == null || cell == null) ? new String[0] : molfile.split("\r?\n");
        // The atom count is the first three characters of the fourth line, and a non-numeric count
        // throws NumberFormatException. A zero count, or fewer atom lines than the count, returns
        // false.
        int numAtoms = lines.length > 3 && lines[3].length() >= 3 ? Integer.parseInt(lines[3].substring(0, 3).trim()) : 0;
        if (numAtoms < 1 || lines.length < 4 + numAtoms) {
            return false;
        }

        // The atoms are gathered in a fresh Cell first, so a parse error partway through leaves
        // the project's cell as it was.
        Cell drawn = new Cell();
        for (int i = 4; i < 4 + numAtoms; i++) {
            String line = lines[i];
            // Example: "    0.0000    1.4000    0.0000 C   0" gives C at (0, 1.4, 0); parseDouble
            // ignores the padding spaces.
            drawn.addAtom(line.substring(31, Math.min(34, line.length())).trim(), Double.parseDouble(line.substring(0, 10)),
                    Double.parseDouble(line.substring(10, 20)), Double.parseDouble(line.substring(20, 30)));
        }

        drawn.copyTo(cell, false); // one change for the listeners; the lattice stays
        return true;
    }
}
