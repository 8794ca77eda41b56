/*
 * Prepares and checks a batch of pw.x runs, one per XYZ geometry in the manyqe_work folder.
 * writeInput clears earlier inputs and outputs and has the project's QE settings write one input
 * per geometry. The shell command then runs pw.x on each .in file in turn. hasCalculated and
 * getResults pair each geometry with the output of the same base name, and Result reads the final
 * energy and forces from that output.
 */
package jalvazo.project.manyqe;

import jalvazo.atoms.model.Cell;
import jalvazo.com.path.BinaryPath;
import jalvazo.com.path.QEPath;
import jalvazo.project.Project;
import jalvazo.project.SubProject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Many pw.x runs: the generated geometries are XYZ files (e.g. geom_0001.xyz) in the work folder; each gets
 * its input (geom_0001.in, with the namelists of the project's QE) and its output (geom_0001.out).
 */
public class MQEProject extends SubProject {

    public MQEProject(Project project) {
        super(project, "manyqe");
        // Makes sure the work folder exists from the start.
        this.getWorkDirectory().mkdirs();
    }

    public static String nameOfWorkDirectory(String ext) {
        return "manyqe_work" + (ext == null ? "" : ext);
    }

    /** The folder that holds one pw.x input per generated geometry. */
    public File getWorkDirectory() {
        return new File(this.getDirectory(), nameOfWorkDirectory(null));
    }

    /** The geometries' XYZ files in name order. */
    public File[] getGeometryFiles() {
        File[] files = this.getWorkDirectory().listFiles((dir, name) -> name.endsWith(".xyz"));
        // listFiles gives null when the folder is missing or cannot be read, which becomes an
        // empty array.
        files = files == null ? new File[0] : files;
        // Files sort by path text, so zero-padded names like geom_0002 come before geom_0010.
        Arrays.sort(files);
        return files;
    }

    private static File fileOf(File xyzFile, String ext) {
        String name = xyzFile.getName();
        // Drops the four characters of ".xyz", so geom_0001.xyz with ".out" gives geom_0001.out in
        // the same folder.
        return new File(xyzFile.getParentFile(), name.substring(0, name.length() - 4) + ext);
    }

    /** Removes the old inputs and outputs, and writes one input per geometry. */
    @Override
    public void writeInput() throws IOException {
        File[] files = this.getGeometryFiles();
        if (files.length < 1) {
            throw new IOException("no geometries are generated in " + this.getWorkDirectory());
        }

        // Old outputs are deleted too, so an output left from an earlier set of geometries cannot
        // make a geometry count as done.
        File[] olds = this.getWorkDirectory().listFiles((dir, name) -> name.endsWith(".in") || name.endsWith(".out"));
        for (File old : olds == null ? new File[0] : olds) {
            Files.deleteIfExists(old.toPath());
        }

        for (File file : files) {
            this.getProject().getQEProject().writeInput(Cell.readXYZ(file), fileOf(file, ".in"));
        }
    }

    @Override
    public BinaryPath getBinaryPath() {
        return QEPath.getInstance();
    }

    @Override
    public String getEngineName() {
        return "pw.x";
    }

    @Override
    public String getCommand(String engine) {
        // Enters the work folder. For geom_0001.in the shell's ${f%.in} gives geom_0001, so the
        // output lands in geom_0001.out.
        return "cd " + nameOfWorkDirectory(null) + " && for f in *.in; do " + engine
                + " -in \"$f\" > \"${f%.in}.out\" 2>&1; done";
    }

    /** Whether every geometry has its finished output. */
    @Override
    public boolean hasCalculated() {
        File[] files = this.getGeometryFiles();
        for (File file : files) {
            if (!fileContains(fileOf(file, ".out"), "JOB DONE.")) {
                return false;
            }
        }

        // With no geometries, the run counts as not calculated.
        return files.length > 0;
    }

    /** The finished geometries with their energies and forces. */
    public List<Result> getResults() {
        List<Result> results = new ArrayList<>();
        for (File file : this.getGeometryFiles()) {
            File output = fileOf(file, ".out");
            try {
                if (fileContains(output, "JOB DONE.")) {
                    // An output that fails to parse is printed and skipped, so results may hold
                    // fewer geometries than there are files.
                    results.add(new Result(Cell.readXYZ(file), output));
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        return results;
    }

    /** One finished geometry: its cell, total energy (Ry) and forces (Ry/Bohr, one row per atom). */
    public static class Result {

        private final Cell cell;

        private double energy;

        private final List<double[]> forces = new ArrayList<>();

        private Result(Cell cell, File output) throws IOException {
            this.cell = cell;
            boolean hasEnergy = false;
            for (String line : Files.readAllLines(output.toPath())) {
                String trimmed = line.trim();
                if (trimmed.startsWith("!") && trimmed.contains("total energy")) {
                    // A line like "!    total energy = -31.5 Ry" gives -31.5, which is the text
                    // after "=" up to the first space.
                    this.energy = Double.parseDouble(trimmed.split("=")[1].trim().split("\\s+")[0]);
                    hasEnergy = true;
                } else if (trimmed.startsWith("Forces acting on atoms")) {
                    // Each new force block starts the list over, so only the last block in the
                    // output is kept.
                    this.forces.clear();
                } else if (trimmed.startsWith("atom") && trimmed.contains("force =")) {
                    // A line like "atom 1 type 1 force = 0.001 -0.002 0.000" yields the three
                    // numbers after "=".
                    String[] tokens = trimmed.split("=")[1].trim().split("\\s+");
                    this.forces.add(new double[] { Double.parseDouble(tokens[0]), Double.parseDouble(tokens[1]),
                            Double.parseDouble(tokens[2]) });
                }
            }

            // The force count must equal the atom count, so a partial or mismatched output is
            // rejected.
            if (!hasEnergy || this.forces.size() != cell.numAtoms()) {
                throw new IOException(output.getName() + " holds no energy or not all the forces.");
            }
        }

        public Cell getCell() {
            return this.cell;
        }

        public double getEnergy() {
            return this.energy;
        }

        public double[][] getForces() {
            return this.forces.toArray(new double[0][]);
        }
    }
}
