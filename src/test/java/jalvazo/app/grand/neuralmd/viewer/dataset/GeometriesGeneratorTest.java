/*
 * Tests that the geometries generator writes numbered structure files into the random geometry's
 * ManyQE work folder by each method. The methods are random atomic shifts, evenly spaced frames of
 * a LAMMPS dump kept only on a server, and Metropolis movie frames, plus the cases that give
 * false. setUp builds a fresh grand project with one three-atom sample and one random geometry for
 * every test.
 */
package jalvazo.app.grand.neuralmd.viewer.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.atoms.model.Cell;
import jalvazo.com.ssh.LoopbackHost;
import jalvazo.project.Project;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.project.grand.neuralmd.NMDProjectRandomGeometry;
import jalvazo.project.grand.neuralmd.RandomGeometryMethod;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeometriesGeneratorTest {

    @TempDir
    File dir;

    NMDProjectRandomGeometry random;

    RandomGeometry geometry;

    @BeforeEach
    void setUp() throws Exception {
        File xyz = new File(this.dir, "w.xyz");
        Files.writeString(xyz.toPath(), "3\n\nO 0 0 0\nH 0.96 0 0\nH -0.24 0.93 0\n");
        NMDProject nmd = new NMDProject(new File(this.dir, "grand"));
        var sample = nmd.addSampleGeometry(xyz);
        this.random = nmd.addRandomGeometry(sample);
        this.geometry = new RandomGeometry(new SampleGeometry(nmd, sample), this.random, 0, 1);
    }

    /** Generates, then reads the atoms of geom_0001.xyz, ... */
    List<List<Cell.Atom>> generate(int total, RandomGeometryMethod method, boolean expected) throws Exception {
        this.random.setTotalGeometries(total);
        this.random.setMethod(method);
        List<Integer> indexes = new ArrayList<>();
        // Each progress callback records its index i; the return value must match expected.
        assertEquals(expected, new GeometriesGenerator(this.geometry).generateGeometries((i, n) -> indexes.add(i)));

        List<List<Cell.Atom>> cells = new ArrayList<>();
        File file;
        // Reads geom_0001.xyz, geom_0002.xyz and so on until one is missing; the file at position
        // k must have been reported as index k, so three geometries give callbacks 0, 1, 2.
        while ((file = new File(this.geometry.getProject().getMQEProject().getWorkDirectory(),
                String.format("geom_%04d.xyz", cells.size() + 1))).isFile()) {
            assertEquals(cells.size(), indexes.get(cells.size()));
            cells.add(Cell.readXYZ(file).getAtoms());
        }

        return cells;
    }

    List<Double> lastXs(List<List<Cell.Atom>> cells) {
        return cells.stream().map(atoms -> atoms.get(atoms.size() - 1).getX()).toList();
    }

    @Test
    void atomicShiftMovesEveryAtomWithinTheShiftingLength() throws Exception {
        this.random.setShiftingLength(0.1);
        List<List<Cell.Atom>> cells = this.generate(5, RandomGeometryMethod.ATOMIC_SHIFT, true);
        assertEquals(5, cells.size());

        List<Cell.Atom> atoms0 = this.geometry.getSampleGeometry().getProject().getCell().getAtoms();
        double max = 0.0;
        for (List<Cell.Atom> atoms : cells) {
            for (int i = 0; i < 3; i++) {
                Cell.Atom a = atoms.get(i), a0 = atoms0.get(i);
                // Nested hypot gives the full 3D distance of each atom from where it sits in the
                // sample cell.
                max = Math.max(max, Math.hypot(a.getX() - a0.getX(), Math.hypot(a.getY() - a0.getY(), a.getZ() - a0.getZ())));
            }
        }

        // The small tolerance absorbs rounding; a zero maximum would mean no atom moved.
        assertTrue(max > 0.0 && max <= 0.1 + 1.0e-6, "max shift " + max);
    }

    @Test
    void mdTrajectoryTakesEvenlySpacedFramesOfTheDump() throws Exception {
        StringBuilder dump = new StringBuilder();
        for (int frame = 0; frame < 10; frame++) {
            // Ten frames, each with the H atom at x equal to the frame number, inside a box whose
            // x runs from -5 to 15.
            dump.append("ITEM: TIMESTEP\n").append(frame).append("\nITEM: NUMBER OF ATOMS\n2\nITEM: BOX BOUNDS pp pp pp\n")
                    .append("-5 15\n0 20\n0 20\nITEM: ATOMS id element x y z\n1 O 0 0 0\n2 H ").append(frame).append(" 1 0\n");
        }

        // the dump is on the server alone, in the project's remote folder
        Project project = this.geometry.getProject();
        File dumpFile = project.getLMProject().getDumpFile();
        Files.writeString(dumpFile.toPath(), dump);
        project.setRemoteSSHServer(LoopbackHost.NAME);
        assertTrue(LoopbackHost.server().upload(dumpFile, project.getDirectoryPathForRemote() + "/" + dumpFile.getName()));
        // Deleting the local copy leaves the generator only the copy uploaded through the loopback
        // server.
        assertTrue(dumpFile.delete());
        // The expected 7, 10 and 14 match frames 2, 5 and 9, the last among them, with x measured
        // from the box's lower bound of -5.
        assertEquals(List.of(7.0, 10.0, 14.0), this.lastXs(this.generate(3, RandomGeometryMethod.MD_TRAJECTORY, true)));
    }

    @Test
    void metropolisTakesEvenlySpacedMovieFrames() throws Exception {
        File movie = this.geometry.getProject().getNNMProject().getMovieDirectory();
        movie.mkdirs();
        for (int frame = 0; frame < 4; frame++) {
            Files.writeString(new File(movie, "frame_000" + frame + ".xyz").toPath(), "1\n\nSi " + frame + " 0 0\n");
        }

        // x equals the frame number, so 1 and 3 come from frame_0001 and frame_0003: every second
        // frame, ending at the last.
        assertEquals(List.of(1.0, 3.0), this.lastXs(this.generate(2, RandomGeometryMethod.METROPOLIS, true)));
    }

    @Test
    void noGeometriesNoDumpAndStoppingGiveFalse() throws Exception {
        assertTrue(this.generate(0, RandomGeometryMethod.ATOMIC_SHIFT, false).isEmpty());
        // Each test starts afresh, so here no dump exists locally or on a server.
        assertTrue(this.generate(2, RandomGeometryMethod.MD_TRAJECTORY, false).isEmpty());

        this.random.setMethod(RandomGeometryMethod.ATOMIC_SHIFT);
        GeometriesGenerator generator = new GeometriesGenerator(this.geometry);
        generator.stop();
        // Calling stop before generateGeometries makes it give false; no progress callback is
        // passed.
        assertFalse(generator.generateGeometries(null));
    }
}
