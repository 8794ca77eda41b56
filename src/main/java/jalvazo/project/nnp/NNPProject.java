package jalvazo.project.nnp;

import jalvazo.atoms.model.Cell;
import jalvazo.com.forcefield.ForceFieldUtil;
import jalvazo.com.path.BinaryPath;
import jalvazo.com.path.NMDPath;
import jalvazo.project.Project;
import jalvazo.project.SubProject;
import jalvazo.project.manyqe.MQEProject;
import jalvazo.run.nnp.type.NNPRunningType;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A neural network potential: trained from train.data into ffield.sannp, or tested on test.data (its
 * results in sannp.test.log), as the latest running type (kept in nnp.type) says.
 */
public class NNPProject extends SubProject {

    private static final String TYPE_NAME = "nnp.type";

    private static final String TEST_LOG_NAME = "sannp.test.log";

    public NNPProject(Project project) {
        super(project, "nnp");
    }

    public String getTrainFileName() {
        return "train.data";
    }

    public String getTestFileName() {
        return "test.data";
    }

    public String getDataFileName() {
        return ForceFieldUtil.getNeuralMDFileName();
    }

    public String getDataEFileName() {
        return this.getDataFileName() + ".e";
    }

    public String getDataQFileName() {
        return this.getDataFileName() + ".q";
    }

    public String getGdistFileName() {
        return "gdist.dat";
    }

    public String getClassicalFileName() {
        return "ffield.classical";
    }

    public String getTestLogFileName() {
        return TEST_LOG_NAME;
    }

    public void setLatestRunningType(NNPRunningType runningType) {
        File file = new File(this.getDirectory(), TYPE_NAME);
        try {
            if (runningType == null) {
                Files.deleteIfExists(file.toPath());
            } else {
                Files.writeString(file.toPath(), runningType.name());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The latest running type; Training when none was set. */
    public NNPRunningType getLatestRunningType() {
        try {
            File file = new File(this.getDirectory(), TYPE_NAME);
            return file.isFile() ? NNPRunningType.valueOf(Files.readString(file.toPath()).trim()) : NNPRunningType.Training;
        } catch (IOException | IllegalArgumentException e) {
            return NNPRunningType.Training;
        }
    }

    private boolean isTraining() {
        return this.getLatestRunningType() != NNPRunningType.Testing;
    }

    /**
     * Writes the train (training) or test data file from the finished geometries of the many-QE projects:
     * per geometry a line with the atom count, the energy (Ry) and the lattice (9 numbers, Angstrom, zeros
     * when none), then one line per atom "element x y z fx fy fz" (Angstrom, Ry/Bohr).
     */
    public boolean writeData(MQEProject[] mqeProjects, boolean training) {
        List<MQEProject.Result> results = new ArrayList<>();
        for (MQEProject mqeProject : mqeProjects == null ? new MQEProject[0] : mqeProjects) {
            if (mqeProject != null) {
                results.addAll(mqeProject.getResults());
            }
        }

        if (results.isEmpty()) {
            return false;
        }

        File file = new File(this.getDirectory(), training ? this.getTrainFileName() : this.getTestFileName());
        try (PrintWriter writer = new PrintWriter(file)) {
            for (MQEProject.Result result : results) {
                Cell cell = result.getCell();
                double[][] lattice = cell.getLattice() == null ? new double[3][3] : cell.getLattice();
                writer.printf("%d %.10f", cell.numAtoms(), result.getEnergy());
                for (double[] vector : lattice) {
                    writer.printf(" %.8f %.8f %.8f", vector[0], vector[1], vector[2]);
                }
                writer.println();

                double[][] forces = result.getForces();
                List<Cell.Atom> atoms = cell.getAtoms();
                for (int i = 0; i < atoms.size(); i++) {
                    Cell.Atom atom = atoms.get(i);
                    writer.printf("%s %.8f %.8f %.8f %.8f %.8f %.8f%n", atom.getElement(), atom.getX(), atom.getY(),
                            atom.getZ(), forces[i][0], forces[i][1], forces[i][2]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /** Checks that the data for the latest running type are there (and the potential, for testing). */
    @Override
    public void writeInput() throws IOException {
        String name = this.isTraining() ? this.getTrainFileName() : this.getTestFileName();
        if (!new File(this.getDirectory(), name).isFile()) {
            throw new IOException(name + " has not been prepared.");
        }

        if (!this.isTraining() && !new File(this.getDirectory(), this.getDataFileName()).isFile()) {
            throw new IOException(this.getDataFileName() + " has not been trained.");
        }
    }

    @Override
    public BinaryPath getBinaryPath() {
        return NMDPath.getInstance();
    }

    @Override
    public String getEngineName() {
        return "sannp";
    }

    @Override
    public String getCommand(String engine) {
        if (this.isTraining()) {
            return engine + " train " + this.getTrainFileName() + " " + this.getDataFileName() + " > sannp.train.log 2>&1";
        }

        return engine + " test " + this.getTestFileName() + " " + this.getDataFileName() + " > " + TEST_LOG_NAME + " 2>&1";
    }

    /** Training: the potential file is there; testing: the test log is finished. */
    @Override
    public boolean hasCalculated() {
        if (this.isTraining()) {
            return new File(this.getDirectory(), this.getDataFileName()).isFile();
        }

        return fileContains(new File(this.getDirectory(), TEST_LOG_NAME), "JOB DONE.");
    }
}
