/*
 * Tests how a Project is opened, saved and tracked. Opening an XYZ file creates or reopens a
 * name_project folder beside it, holding the saved cell and mode. A bad atom count is refused with
 * a message before any folder appears. The list of offline directories holds each directory once
 * until it goes online again.
 */
package jalvazo.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.atoms.model.Cell;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectTest {

    @TempDir
    File tmp;

    @Test
    void openingAFileTwiceGivesTheSameProjectWithItsSavedCellAndMode() throws IOException {
        File xyz = new File(this.tmp, "water.xyz");
        // The Lattice values are read row by row, so the second vector is (0, 6, 0) and
        // lattice[1][1] is 6.0.
        Files.writeString(xyz.toPath(), "2\nLattice=\"5 0 0 0 6 0 0 0 7\"\nO 0 0 0\nH 0.9 0.1 0\n");

        Project project = Project.openStructureFile(xyz);
        assertEquals(new File(this.tmp, "water_project").getAbsoluteFile(), project.getDirectory());
        assertEquals(ProjectMode.QuantumESPRESSO, project.getMode());
        assertEquals(6.0, project.getCell().getLattice()[1][1]);

        // The moved atom and the new mode must reach disk, since the second open reads them back.
        project.getCell().getAtoms().get(1).setPosition(1.5, 0, 0);
        project.getCell().changed();
        project.setMode(ProjectMode.LAMMPS);

        // Opening the same file again gives a project that isSameProject accepts, and its current
        // sub-project follows the saved LAMMPS mode.
        Project again = Project.openStructureFile(xyz);
        assertTrue(again.isSameProject(project));
        assertEquals(1.5, again.getCell().getAtoms().get(1).getX());
        assertEquals(ProjectMode.LAMMPS, again.getMode());
        assertTrue(again.getSubProject() == again.getLMProject());
    }

    @Test
    void aBadAtomCountIsRefusedWithAMessage() throws IOException {
        File notCount = new File(this.tmp, "a.xyz");
        // The first file has a word where the count belongs; the second claims 3 atoms but lists
        // only 2.
        Files.writeString(notCount.toPath(), "two\n\nO 0 0 0\nH 1 0 0\n");
        File fewer = new File(this.tmp, "b.xyz");
        Files.writeString(fewer.toPath(), "3\n\nO 0 0 0\nH 1 0 0\n");

        IOException e1 = assertThrows(IOException.class, () -> Cell.readXYZ(notCount));
        assertTrue(e1.getMessage().contains("number of atoms"), e1.getMessage());
        IOException e2 = assertThrows(IOException.class, () -> Project.openStructureFile(fewer));
        assertTrue(e2.getMessage().contains("3 atoms"), e2.getMessage());
        // A refused file leaves no project folder behind.
        assertFalse(new File(this.tmp, "b_project").exists());
    }

    @Test
    void anOfflineProjectIsRememberedUntilItGoesOnline() {
        Project project = new Project(new File(this.tmp, "offline"));
        // Going offline twice checks that the directory is not listed twice.
        project.goOffline();
        project.goOffline();
        long count = java.util.Arrays.stream(Project.getOfflineDirectories())
                .filter(dir -> dir.equals(project.getDirectory())).count();
        assertEquals(1, count);

        project.goOnline();
        assertFalse(java.util.Arrays.asList(Project.getOfflineDirectories()).contains(project.getDirectory()));
    }
}
