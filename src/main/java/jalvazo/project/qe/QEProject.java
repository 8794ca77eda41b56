/*
 * Keeps the five pw.x namelists in memory, mirrored in espresso.in of the sub-project folder. The
 * constructor gives each namelist a change hook that rewrites the whole input. reload then parses
 * the file's namelist blocks back in and fills missing defaults, while a loading flag holds those
 * writes off. writeInput emits CONTROL, a SYSTEM rebuilt from the cell, ELECTRONS, and IONS or
 * CELL only for the calculations that need them. It then writes the species, lattice, positions
 * and a gamma k-point card, copying each element's pseudopotential beside the file, and a run
 * counts as done when espresso.out contains "JOB DONE.".
 */
package jalvazo.project.qe;

import jalvazo.atoms.model.Cell;
import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;
import jalvazo.com.path.BinaryPath;
import jalvazo.com.path.QEPath;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValue;
import jalvazo.project.Project;
import jalvazo.project.SubProject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A pw.x calculation: the input espresso.in is written from the cell and the namelists (which are read
 * back from it), the output is espresso.out. Pseudopotentials "(element).upf" are copied beside the input
 * from the projects folder's "pseudo".
 */
public class QEProject extends SubProject {

    /**
     * Also named in getCommand, so the engine reads the same file that writeInput makes.
     */
    public static final String INPUT_NAME = "espresso.in";

    public static final String OUTPUT_NAME = "espresso.out";

    /**
     * This order fixes how the namelist map iterates, and these are the only names getNamelist
     * accepts; reload skips blocks with any other name.
     */
    private static final String[] NAMELISTS = { "CONTROL", "SYSTEM", "ELECTRONS", "IONS", "CELL" };

    /**
     * Each entry is "NAMELIST key value", split on its first two spaces in reload, so a value may
     * itself hold spaces; the prefix default reads 'pwscf' with its quotes.
     */
    private static final String[] DEFAULTS = { "CONTROL calculation 'scf'", "CONTROL prefix '" + getPrefix() + "'",
            "CONTROL outdir './'", "CONTROL pseudo_dir './'", "CONTROL tprnfor .true.", "SYSTEM ecutwfc 25.0",
            "SYSTEM ecutrho 200.0", "ELECTRONS conv_thr 1.0d-6", "ELECTRONS mixing_beta 0.4" };

    private final Map<String, QENamelist> namelists = new LinkedHashMap<>();

    /**
     * True while reload runs, so that setValue calls made while parsing do not rewrite the file
     * being read.
     */
    private boolean loading;

    public QEProject(Project project) {
        super(project, "qe");

        for (String name : NAMELISTS) {
            QENamelist namelist = new QENamelist(name);
            // Every change to any namelist rewrites espresso.in at once.
            namelist.setOnChanged(() -> this.saveInput());
            this.namelists.put(name, namelist);
        }

        // Runs only after all five namelists exist, since parsing and defaults look each one up by
        // name.
        this.reload();
    }

    public static String getPrefix() {
        return "pwscf";
    }

    /** The namelist of that name (CONTROL, SYSTEM, ELECTRONS, IONS, CELL); changes are saved in the input. */
    public QENamelist getNamelist(String name) {
        // Trimming and upper-casing let "&control" or "SYSTEM " from the file match the stored
        // names.
        return name == null ? null : this.namelists.get(name.trim().toUpperCase());
    }

    /** Reads the namelists back from espresso.in; missing values get their defaults. */
    @Override
    public synchronized void reload() {
        this.loading = true;
        try {
            // Clearing first means that values dropped from the file are not kept over from an
            // earlier load.
            for (QENamelist namelist : this.namelists.values()) {
                for (QEValue value : namelist.getValues()) {
                    namelist.removeValue(value.getName());
                }
            }

            File file = new File(this.getDirectory(), INPUT_NAME);
            QENamelist namelist = null;
            // A missing file reads as no lines, so only the defaults are set.
            for (String line : file.isFile() ? Files.readAllLines(file.toPath()) : new ArrayList<String>()) {
                String trimmed = line.trim();
                if (trimmed.startsWith("&")) {
                    // The block name follows the "&"; an unknown name yields null, and its lines
                    // are skipped up to the closing "/".
                    namelist = this.getNamelist(trimmed.substring(1));
                } else if (trimmed.startsWith("/")) {
                    namelist = null;
                } else if (namelist != null) {
                    // Lines outside any block, such as the cards after the namelists, are ignored.
                    namelist.setValue(trimmed);
                }
            }

            for (String def : DEFAULTS) {
                String[] tokens = def.split(" ", 3);
                // Example: "SYSTEM ecutwfc 25.0" splits into SYSTEM, ecutwfc and 25.0, and that
                // value is set only if the file had no ecutwfc.
                if (this.getNamelist(tokens[0]).getValue(tokens[1]) == null) {
                    this.getNamelist(tokens[0]).setValue(tokens[1], tokens[2]);
                }
            }
        } catch (IOException e) {
            // A read failure jumps past the defaults loop, leaving the namelists cleared and
            // without defaults.
            e.printStackTrace();
        } finally {
            // Reset in finally so that later changes are saved even after a failed read.
            this.loading = false;
        }
    }

    private synchronized void saveInput() {
        if (this.loading) {
            return;
        }

        try {
            this.writeInput();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeInput() throws IOException {
        // Writes the project's own cell into espresso.in of the sub-project folder.
        this.writeInput(this.getCell(), new File(this.getDirectory(), INPUT_NAME));
    }

    /** Writes a pw.x input of the cell with these namelists, the pseudopotentials copied beside it. */
    public synchronized void writeInput(Cell cell, File file) throws IOException {
        String[] elements = cell.getElements();
        // With no calculation value, the input is treated as scf when choosing the optional
        // namelists.
        String calculation = this.getNamelist("CONTROL").getValue("calculation") == null ? "scf"
                : this.getNamelist("CONTROL").getValue("calculation").getStringValue();

        // SYSTEM is rebuilt on every write: ibrav is 0 because CELL_PARAMETERS are given
        // explicitly, and nat and ntyp are counted from the cell, e.g. two atoms of Si and O give
        // nat 2 and ntyp 2.
        QENamelist system = new QENamelist("SYSTEM");
        system.setValue("ibrav", "0");
        system.setValue("nat", Integer.toString(cell.numAtoms()));
        system.setValue("ntyp", Integer.toString(elements.length));
        for (QEValue value : this.getNamelist("SYSTEM").getValues()) {
            // A whole-name, case-insensitive match drops keys that would clash with the cell given
            // here, such as celldm(1), A or cosAB, while ecutwfc passes.
            if (!value.getName().matches("(?i)ibrav|nat|ntyp|celldm.*|[abc]|cos.*")) {
                system.setValue(value.getName(), value.getText());
            }
        }

        String projPath = Environments.getProjectsPath();
        // Without a projects path no pseudopotentials are copied, though ATOMIC_SPECIES still
        // names them.
        File pseudoDir = projPath == null ? null : new File(projPath, "pseudo");

        try (PrintWriter writer = new PrintWriter(file)) {
            writer.print(this.getNamelist("CONTROL"));
            writer.print(system);
            writer.print(this.getNamelist("ELECTRONS"));
            // relax and md add IONS; vc-relax and vc-md add IONS and CELL; scf and any other name
            // get neither.
            if (calculation.matches("relax|md|vc-relax|vc-md")) {
                writer.print(this.getNamelist("IONS"));
            }
            if (calculation.startsWith("vc-")) {
                writer.print(this.getNamelist("CELL"));
            }

            writer.println("ATOMIC_SPECIES");
            for (String element : elements) {
                // The mass is printed with four decimals, followed by the file name element.upf,
                // which the pseudo_dir './' default looks for next to the input.
                writer.printf("  %s %.4f %s.upf%n", element, massOf(element), element);
                File pseudo = pseudoDir == null ? null : new File(pseudoDir, element + ".upf");
                if (pseudo != null && pseudo.isFile()) {
                    // The copy goes into the folder of the file being written, which need not be
                    // the sub-project folder.
                    FileTools.copyFile(pseudo, new File(file.getAbsoluteFile().getParentFile(), pseudo.getName()), false);
                }
            }

            writer.println("CELL_PARAMETERS angstrom");
            // Each vector is printed as three fixed-width columns in angstrom.
            for (double[] vector : latticeOrBox(cell, null)) {
                writer.printf("  %14.8f %14.8f %14.8f%n", vector[0], vector[1], vector[2]);
            }

            writer.println("ATOMIC_POSITIONS angstrom");
            for (Cell.Atom atom : cell.getAtoms()) {
                writer.printf("  %-3s %14.8f %14.8f %14.8f%n", atom.getElement(), atom.getX(), atom.getY(), atom.getZ());
            }

            // Only the gamma point is sampled.
            writer.println("K_POINTS gamma");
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

    /**
     * Example: the engine string /opt/pw.x gives "/opt/pw.x -in espresso.in > espresso.out 2>&1",
     * which is run in the sub-project folder so the relative names resolve.
     */
    @Override
    public String getCommand(String engine) {
        return engine + " -in " + INPUT_NAME + " > " + OUTPUT_NAME + " 2>&1";
    }

    @Override
    public boolean hasCalculated() {
        return fileContains(new File(this.getDirectory(), OUTPUT_NAME), "JOB DONE.");
    }
}
