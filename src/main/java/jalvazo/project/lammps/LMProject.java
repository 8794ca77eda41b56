/*
 * Prepares and checks a LAMMPS run in the project's lammps folder. The constructor loads
 * lammps.in, or fills it with a default Lennard-Jones NVE input, and writes lammps.data from the
 * cell at once and again on every cell change. writeInput keeps the dump's element names in step
 * with the data file's atom types before rewriting the data. getCommand builds the shell line,
 * putting a Python folder chosen from the pair_style on the PATH, and hasCalculated looks for the
 * end of the log.
 */
package jalvazo.project.lammps;

import jalvazo.atoms.model.Cell;
import jalvazo.com.path.BinaryPath;
import jalvazo.com.path.LMPath;
import jalvazo.com.path.PythonPath;
import jalvazo.input.lammps.LMCommand;
import jalvazo.input.lammps.LMInput;
import jalvazo.project.Project;
import jalvazo.project.SubProject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * A LAMMPS run: the input lammps.in (an LMInput), the data file lammps.data written from the cell (one atom
 * type per element, each Masses line ending with "# element"), the log log.lammps and the dump.
 */
public class LMProject extends SubProject {

    public static final String INPUT_NAME = "lammps.in";

    public static final String DATA_NAME = "lammps.data";

    public static final String LOG_NAME = "log.lammps";

    public static final String DUMP_NAME = "lammps.lammpstrj";

    /**
     * Used only when lammps.in does not exist yet; it reads the data file and dumps into DUMP_NAME
     * every 10 steps.
     */
    private static final String[] DEFAULT_INPUT = { "units metal", "atom_style atomic", "boundary p p p",
            "read_data " + DATA_NAME, "pair_style lj/cut 5.0", "pair_coeff * * 0.01 2.5",
            "velocity all create 300.0 12345", "timestep 0.001", "fix 1 all nve", "thermo 10",
            "dump 1 all custom 10 " + DUMP_NAME + " id element x y z", "run 100" };

    private final LMInput input;

    public LMProject(Project project) {
        super(project, "lammps");

        File file = new File(this.getDirectory(), INPUT_NAME);
        this.input = new LMInput(file);
        if (!file.isFile()) {
            this.input.setText(String.join(System.lineSeparator(), DEFAULT_INPUT));
        }

        this.writeDataQuietly();
        // Keeps lammps.data in step with the cell; write errors here are only printed.
        this.getCell().addOnChanged(() -> this.writeDataQuietly());
    }

    public static boolean isDumpFileName(String name) {
        return name != null && (name.endsWith(".lammpstrj") || name.startsWith("dump."));
    }

    public static String getTemporaryDirectoryName(String ext) {
        return "lammps_tmp" + (ext == null ? "" : ext);
    }

    public LMInput getInput() {
        return this.input;
    }

    /** The dump file that the input's dump command writes. */
    public File getDumpFile() {
        LMCommand dump = this.input.getCommand("dump");
        String[] values = dump == null ? null : dump.getValues();
        // In a dump command such as the default one, the fifth value after "dump" is the file
        // name. A missing or shorter command falls back to DUMP_NAME.
        return new File(this.getDirectory(), values != null && values.length > 4 ? values[4] : DUMP_NAME);
    }

    /** Reads lammps.in again into the same LMInput (its refreshed callbacks run). */
    @Override
    public void reload() {
        this.input.load();
    }

    @Override
    public void writeInput() throws IOException {
        LMCommand dump = this.input.getCommand("dump");
        String[] values = dump == null ? null : dump.getValues();
        if (values != null && values.length > 0) {
            // With dump ID 1 and elements Si and O this gives "1 element Si O", naming atom types
            // 1 and 2 in the same order as the Masses lines.
            String modify = values[0] + " element " + String.join(" ", this.getCell().getElements());
            LMCommand current = this.input.getCommand("dump_modify");
            // The input is touched only when the line differs, and every earlier dump_modify is
            // removed before the new one is added.
            if (current == null || !modify.equals(current.getValue())) {
                this.input.removeAllCommands("dump_modify");
                this.input.addCommand("dump_modify " + modify);
            }
        }

        this.writeData();
    }

    private void writeDataQuietly() {
        try {
            this.writeData();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Writes lammps.data; a general lattice is turned into LAMMPS's (a along x, b in the xy plane). */
    private synchronized void writeData() throws IOException {
        Cell cell = this.getCell();
        double[] origin = { 0.0, 0.0, 0.0 };
        double[][] lat = latticeOrBox(cell, origin);
        String[] elements = cell.getElements();

        // Turns lattice vectors a, b, c into LAMMPS box lengths and tilts. lx is the length of a,
        // xy and xz are b and c projected on a, and ly, yz and lz are what remains. For a =
        // (4,0,0), b = (0,5,0) and c = (0,0,6) the box is 4 by 5 by 6 with zero tilts.
        double lx = Math.sqrt(dot(lat[0], lat[0]));
        double xy = dot(lat[1], lat[0]) / lx;
        double ly = Math.sqrt(dot(lat[1], lat[1]) - xy * xy);
        double xz = dot(lat[2], lat[0]) / lx;
        double yz = (dot(lat[1], lat[2]) - xy * xz) / ly;
        double lz = Math.sqrt(dot(lat[2], lat[2]) - xz * xz - yz * yz);
        // These cross products divided by the volume a · (b × c) form the reciprocal basis used to
        // get fractional coordinates.
        double[][] cross = { cross(lat[1], lat[2]), cross(lat[2], lat[0]), cross(lat[0], lat[1]) };
        double volume = dot(lat[0], cross[0]);

        try (PrintWriter writer = new PrintWriter(new File(this.getDirectory(), DATA_NAME))) {
            writer.printf("LAMMPS data of %s%n%n%d atoms%n%d atom types%n%n", this.getProject().getName(),
                    cell.numAtoms(), elements.length);
            writer.printf("%.8f %.8f xlo xhi%n%.8f %.8f ylo yhi%n%.8f %.8f zlo zhi%n%.8f %.8f %.8f xy xz yz%n%n",
                    origin[0], origin[0] + lx, origin[1], origin[1] + ly, origin[2], origin[2] + lz, xy, xz, yz);

            writer.printf("Masses%n%n");
            for (int i = 0; i < elements.length; i++) {
                writer.printf("%d %.4f # %s%n", i + 1, massOf(elements[i]), elements[i]);
            }

            writer.printf("%nAtoms # atomic%n%n");
            int index = 0;
            for (Cell.Atom atom : cell.getAtoms()) {
                double[] r = { atom.getX() - origin[0], atom.getY() - origin[1], atom.getZ() - origin[2] };
                // Each position becomes fractional and is rebuilt in the rotated box. In the 4 by
                // 5 by 6 box (volume 120, b × c = (30,0,0)), an atom at (2, 2.5, 3) has fractions
                // 0.5, 0.5, 0.5 and stays at (2, 2.5, 3).
                double f0 = dot(r, cross[0]) / volume;
                double f1 = dot(r, cross[1]) / volume;
                double f2 = dot(r, cross[2]) / volume;
                // The atom type is the 1-based place of the atom's element in elements, matching
                // the Masses lines.
                writer.printf("%d %d %.8f %.8f %.8f%n", ++index, Arrays.asList(elements).indexOf(atom.getElement()) + 1,
                        origin[0] + f0 * lx + f1 * xy + f2 * xz, origin[1] + f1 * ly + f2 * yz, origin[2] + f2 * lz);
            }
        }
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    @Override
    public BinaryPath getBinaryPath() {
        return LMPath.getInstance();
    }

    /** The Python environment of the input's pair_style: m3gnet (m3gnet or m3gnet/...), oc20, or null. */
    public String getPythonEnvironment() {
        LMCommand pairStyle = this.input.getCommand("pair_style");
        String style = pairStyle == null ? "" : pairStyle.getValue();
        // For example, "m3gnet/dgl" gives m3gnet, "oc20" gives oc20, and "lj/cut" or a missing
        // pair_style gives null.
        return style.equals("m3gnet") || style.startsWith("m3gnet/") ? "m3gnet" : style.equals("oc20") ? "oc20" : null;
    }

    @Override
    public String getEngineName() {
        String env = this.getPythonEnvironment();
        return env == null ? "lammps" : "lammps_" + env;
    }

    /** The environment's Python folder, if set, comes first on the PATH. */
    @Override
    public String getCommand(String engine) {
        String env = this.getPythonEnvironment();
        String python = env == null ? null : PythonPath.getInstance(env).getPath();
        // Without an environment the line is "engine -in lammps.in -log log.lammps > lammps.out
        // 2>&1", with all output going to lammps.out.
        return (python == null ? "" : "PATH=" + quote(python) + ":\"$PATH\" ") + engine + " -in " + INPUT_NAME + " -log "
                + LOG_NAME + " > lammps.out 2>&1";
    }

    @Override
    public boolean hasCalculated() {
        // LAMMPS prints the total wall time when a run ends, so finding it in the log marks a
        // finished run.
        return fileContains(new File(this.getDirectory(), LOG_NAME), "Total wall time");
    }
}
