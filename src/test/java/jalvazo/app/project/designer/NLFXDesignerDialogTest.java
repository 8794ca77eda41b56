/*
 * Checks the path between a structure cell and the JSME editor: a cell's atoms are turned into a
 * molfile, a carbon is added, and the result is passed through a loaded editor. applyMolfile must
 * then write the drawing into the cell, returning true and keeping the lattice. A cleared editor's
 * molfile makes it return false and leave the atoms as they were.
 */
package jalvazo.app.project.designer;

import static jalvazo.com.jsme.JSMEViewTest.createLoadedView;
import static jalvazo.com.jsme.JSMEViewTest.onFX;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.atoms.model.Cell;
import jalvazo.com.jsme.JSMEView;

import org.junit.jupiter.api.Test;

class NLFXDesignerDialogTest {

    @Test
    void applyPutsTheDrawingIntoTheCellAndAnEmptyDrawingLeavesIt() throws Exception {
        double[][] lattice = { { 10.0, 0.0, 0.0 }, { 0.0, 10.0, 0.0 }, { 0.0, 0.0, 10.0 } };
        Cell cell = new Cell();
        cell.setLattice(lattice);
        cell.addAtom("O", 0.0, 0.0, 0.0);
        cell.addAtom("H", 0.757, 0.586, 0.0);
        cell.addAtom("H", -0.757, 0.586, 0.0);

        // the water's molfile with its two O-H bonds guessed, and a carbon added
        String molfile = NLFXDesignerDialog.toMolfile(cell);
        // In a V2000 molfile the fourth line (index 3) is the counts line, whose first six columns
        // hold the atom count and the bond count.
        String[] lines = molfile.split("\n");
        assertEquals("  3  2", lines[3].substring(0, 6));
        // The atom count is raised from 3 to 4, and a carbon at (3, 0, 0) is appended after
        // lines[6], the last of the three atom lines at indexes 4 to 6.
        molfile = molfile.replace(lines[3], "  4" + lines[3].substring(3)).replace(lines[6],
                lines[6] + "\n    3.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0");

        JSMEView view = createLoadedView();
        String drawn = molfile;
        // The molfile goes through the editor on the FX thread, so applyMolfile receives the
        // editor's own output rather than the hand-edited text.
        String drawing = onFX(() -> {
            view.setMolfile(drawn);
            return view.getMolfile();
        });

        assertTrue(NLFXDesignerDialog.applyMolfile(drawing, cell));
        assertEquals(4, cell.numAtoms());
        assertEquals("C", cell.getAtoms().get(3).getElement());
        assertArrayEquals(lattice, cell.getLattice());

        String empty = onFX(() -> {
            view.clear();
            return view.getMolfile();
        });

        // After the drawing is cleared, nothing is applied, and the four atoms from the earlier
        // apply remain.
        assertFalse(NLFXDesignerDialog.applyMolfile(empty, cell));
        assertEquals(4, cell.numAtoms());
    }
}
