/*
 * Checks the text that the QE and LAMMPS sub-projects write for a small cubic cell of one Si and
 * two O atoms. The QE input must hold its namelists and cards and keep an edited value when the
 * project is reopened. The LAMMPS data and input files must name the elements and follow a turned
 * lattice. Rereading an edited LAMMPS input must fire its refresh listener exactly once.
 */
package jalvazo.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.input.lammps.LMInput;
import jalvazo.project.lammps.LMProject;
import jalvazo.project.qe.QEProject;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InputWritingTest {

    @TempDir
    File tmp;

    /**
     * A 4 Å cube with Si at the origin and O at 1.6 along x and along y, which gives nat = 3 and
     * ntyp = 2 in the QE input.
     */
    private Project newProject() {
        Project project = new Project(new File(this.tmp, "p"));
        project.getCell().setLattice(new double[][] { { 4, 0, 0 }, { 0, 4, 0 }, { 0, 0, 4 } });
        project.getCell().addAtom("Si", 0, 0, 0);
        project.getCell().addAtom("O", 1.6, 0, 0);
        project.getCell().addAtom("O", 0, 1.6, 0);
        return project;
    }

    @Test
    void qeInputHoldsTheNamelistsAndCardsAndKeepsEditedValues() throws Exception {
        Project project = this.newProject();
        QEProject qe = project.getQEProject();
        // No write call follows, so the file checks below rely on setValue having saved the input.
        qe.getNamelist("control").setValue("calculation = relax");

        String text = Files.readString(new File(qe.getDirectory(), QEProject.INPUT_NAME).toPath());
        // The bare value relax comes back quoted, as QE writes string values.
        assertTrue(text.contains("calculation = 'relax'"), text);
        assertTrue(text.contains("prefix = 'pwscf'"), text);
        assertTrue(text.contains("nat = 3,") && text.contains("ntyp = 2,"), text);
        // A relax run gets an IONS namelist but no CELL namelist, which QE reads only for
        // variable-cell runs.
        assertTrue(text.contains("&IONS") && !text.contains("&CELL"), text);
        assertTrue(text.contains("ATOMIC_SPECIES") && text.contains("O 15.9990 O.upf"), text);
        assertTrue(text.matches("(?s).*CELL_PARAMETERS angstrom\\s+4\\.0+ .*ATOMIC_POSITIONS angstrom.*K_POINTS gamma.*"),
                text);

        // A fresh Project on the same directory rereads the saved input; the lookup by upper-case
        // CONTROL must still find the namelist set as control.
        Project again = new Project(project.getDirectory());
        assertEquals("relax", again.getQEProject().getNamelist("CONTROL").getValue("calculation").getStringValue());
    }

    @Test
    void lammpsDataNamesTheElementsAndTheInputDumpsThem() throws Exception {
        Project project = this.newProject();
        project.getCell().setLattice(new double[][] { { 0, 4, 0 }, { -4, 0, 0 }, { 0, 0, 5 } });
        LMProject lammps = project.getLMProject();
        lammps.writeInput();

        String data = Files.readString(new File(lammps.getDirectory(), LMProject.DATA_NAME).toPath());
        // Types are numbered by first appearance, Si then O, each with its mass and element name.
        assertTrue(data.contains("1 28.0850 # Si") && data.contains("2 15.9990 # O"), data);
        // The box bounds along x run from 0 to 4, the length of the first lattice vector.
        assertTrue(data.contains("0.00000000 4.00000000 xlo xhi"), data);
        // the lattice turned by 90 degrees: the atom at (1.6, 0, 0) lies along -b, i.e. at y = -1.6
        assertTrue(data.contains("2 2 0.00000000 -1.60000000 0.00000000"), data);

        LMInput input = lammps.getInput();
        // For dump 1 the element keyword names type 1 Si and type 2 O, matching the type numbers
        // in the data file.
        assertEquals("1 element Si O", input.getCommand("dump_modify").getValue());
        assertTrue(LMProject.isDumpFileName(lammps.getDumpFile().getName()));

        AtomicInteger refreshed = new AtomicInteger();
        input.addOnCommandsRefreshed(lmInput -> refreshed.incrementAndGet());
        // Overwriting the input on disk and refreshing the sub-project rereads it; a count of 1
        // shows one refresh event for the one reread.
        Files.writeString(input.getFile().toPath(), "pair_style m3gnet\nrun 5\n");
        project.refreshSubProject(lammps);
        assertEquals(1, refreshed.get());
        assertEquals("m3gnet", lammps.getInput().getCommand("pair_style").getValue());
    }
}
