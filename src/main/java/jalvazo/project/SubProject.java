package jalvazo.project;

import jalvazo.atoms.model.Cell;
import jalvazo.com.path.BinaryPath;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A calculation of one mode in its own folder inside the project folder. Its cell is the project's cell.
 */
public abstract class SubProject {

    private static final String MASSES = "H 1.008 He 4.003 Li 6.94 Be 9.012 B 10.81 C 12.011 N 14.007 O 15.999 "
            + "F 18.998 Ne 20.18 Na 22.99 Mg 24.305 Al 26.982 Si 28.085 P 30.974 S 32.06 Cl 35.45 Ar 39.95 K 39.098 "
            + "Ca 40.078 Ti 47.867 V 50.942 Cr 51.996 Mn 54.938 Fe 55.845 Co 58.933 Ni 58.693 Cu 63.546 Zn 65.38 "
            + "Ga 69.723 Ge 72.63 As 74.922 Se 78.971 Br 79.904 Zr 91.224 Mo 95.95 Ag 107.87 Sn 118.71 I 126.9 "
            + "Pt 195.08 Au 196.97 Pb 207.2";

    private final Project project;

    private final File directory;

    protected SubProject(Project project, String directoryName) {
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.project = project;
        this.directory = new File(project.getDirectory(), directoryName);
        this.directory.mkdirs();
    }

    public Project getProject() {
        return this.project;
    }

    public File getDirectory() {
        return this.directory;
    }

    public Cell getCell() {
        return this.project.getCell();
    }

    /** Reloads the inputs from the folder into the same objects. */
    public void reload() {
    }

    /** Writes the input files of the calculation into the folder. */
    public abstract void writeInput() throws IOException;

    /** The paths of the engine (QEPath, LMPath or NMDPath). */
    public abstract BinaryPath getBinaryPath();

    /** The engine's file name in its folder. */
    public abstract String getEngineName();

    /** The shell command run in the folder; engine is the quoted engine path, with its launcher before it. */
    public abstract String getCommand(String engine);

    public abstract boolean hasCalculated();

    public static String quote(String text) {
        return "'" + text.replace("'", "'\\''") + "'";
    }

    protected static boolean fileContains(File file, String text) {
        try {
            return file != null && file.isFile() && Files.readString(file.toPath()).contains(text);
        } catch (IOException e) {
            return false;
        }
    }

    /** The atomic mass of the element (1.0 when not known). */
    public static double massOf(String element) {
        String[] tokens = MASSES.split(" ");
        for (int i = 0; i + 1 < tokens.length; i += 2) {
            if (tokens[i].equals(element)) {
                return Double.parseDouble(tokens[i + 1]);
            }
        }

        return 1.0;
    }

    /** The cell's lattice, or a box 10 Angstrom wider than the atoms; origin gets the box's corner. */
    public static double[][] latticeOrBox(Cell cell, double[] origin) {
        double[][] lattice = cell.getLattice();
        if (lattice != null) {
            return lattice;
        }

        double[] min = { 0.0, 0.0, 0.0 };
        double[] max = { 0.0, 0.0, 0.0 };
        boolean first = true;
        for (Cell.Atom atom : cell.getAtoms()) {
            double[] pos = { atom.getX(), atom.getY(), atom.getZ() };
            for (int i = 0; i < 3; i++) {
                min[i] = first ? pos[i] : Math.min(min[i], pos[i]);
                max[i] = first ? pos[i] : Math.max(max[i], pos[i]);
            }
            first = false;
        }

        double[][] box = new double[3][3];
        for (int i = 0; i < 3; i++) {
            box[i][i] = max[i] - min[i] + 10.0;
            if (origin != null) {
                origin[i] = min[i] - 5.0;
            }
        }

        return box;
    }
}
