package jalvazo.app.project.editor.input.lammps.forcefield;

import jalvazo.app.NLFXMainController;
import jalvazo.atoms.model.Cell;
import jalvazo.input.lammps.LMInput;

/**
 * Sets up the controls of one force field and writes its pair_style and pair_coeff into the LAMMPS
 * input.
 */
public abstract class ForceFieldSetupper {

    protected NLFXMainController mainController;

    protected LMInput input;

    /**
     * The cell whose atoms the LAMMPS data holds; null gives no elements.
     */
    protected Cell cell;

    /**
     * True while the controls follow reloaded commands; nothing is written back meanwhile.
     */
    protected boolean refreshing;

    protected ForceFieldSetupper(NLFXMainController mainController, LMInput input) {
        this.mainController = mainController;
        this.input = input;
        this.cell = null;
        this.refreshing = false;
    }

    protected void setCell(Cell cell) {
        this.cell = cell;
    }

    protected abstract void setup();

    protected abstract void modifyPairStyle();

    /**
     * The elements of the LAMMPS data's atom types, each after one space (e.g. " Si O"). The data
     * has one type per element of the cell, in the order of Cell.getElements().
     */
    protected String mapElements() {
        String[] elements = this.cell == null ? null : this.cell.getElements();
        if (elements == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (String element : elements) {
            builder.append(" ").append(element);
        }

        return builder.toString();
    }
}
