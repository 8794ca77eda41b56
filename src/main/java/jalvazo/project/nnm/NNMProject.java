package jalvazo.project.nnm;

import jalvazo.com.forcefield.ForceFieldUtil;
import jalvazo.com.path.BinaryPath;
import jalvazo.com.path.NMDPath;
import jalvazo.project.Project;
import jalvazo.project.SubProject;

import java.io.File;
import java.io.IOException;

/**
 * Metropolis Monte Carlo with the neural network potential (ffield.sannp, imported into the folder) from the
 * cell (nnm.xyz); the frames go as XYZ files into the movie folder, the log into metropolis.log.
 */
public class NNMProject extends SubProject {

    private static final String CELL_NAME = "nnm.xyz";

    private static final String LOG_NAME = "metropolis.log";

    /** Temperature (K), steps and steps between frames. */
    private static final String PARAMETERS = "300 2000 100";

    public NNMProject(Project project) {
        super(project, "nnm");
    }

    public static String nameOfDftDirectory(String ext) {
        return "nnm_dft" + (ext == null ? "" : ext);
    }

    public static String nameOfMovieDirectory(String ext) {
        return "nnm_movie" + (ext == null ? "" : ext);
    }

    /** The folder of the frames (frame_0001.xyz, ...). */
    public File getMovieDirectory() {
        return new File(this.getDirectory(), nameOfMovieDirectory(null));
    }

    @Override
    public void writeInput() throws IOException {
        if (!new File(this.getDirectory(), ForceFieldUtil.getNeuralMDFileName()).isFile()) {
            throw new IOException(ForceFieldUtil.getNeuralMDFileName() + " is not imported from the NNP.");
        }

        this.getCell().writeXYZ(new File(this.getDirectory(), CELL_NAME));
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
        return engine + " metropolis " + CELL_NAME + " " + ForceFieldUtil.getNeuralMDFileName() + " "
                + nameOfMovieDirectory(null) + " " + PARAMETERS + " > " + LOG_NAME + " 2>&1";
    }

    @Override
    public boolean hasCalculated() {
        return fileContains(new File(this.getDirectory(), LOG_NAME), "JOB DONE.");
    }
}
