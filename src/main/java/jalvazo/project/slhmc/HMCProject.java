package jalvazo.project.slhmc;

import jalvazo.com.path.BinaryPath;
import jalvazo.com.path.NMDPath;
import jalvazo.input.slhmc.HMCInput;
import jalvazo.input.slhmc.corrector.HMCInputCorrector;
import jalvazo.project.Project;
import jalvazo.project.SubProject;

import java.io.File;
import java.io.IOException;

/**
 * A self-learning hybrid Monte Carlo run: the input "slhmc" (corrected with defaults and saved sorted), the
 * cell slhmc.xyz, the log slhmc.log.
 */
public class HMCProject extends SubProject {

    private static final String INPUT_NAME = "slhmc";

    private static final String LOG_NAME = "slhmc.log";

    private HMCInput input;

    public HMCProject(Project project) {
        super(project, "slhmc");
        this.input = null;
    }

    public static String nameOfDatDirectory(String ext) {
        return "slhmc_dat" + (ext == null ? "" : ext);
    }

    /** The input as its file holds it now, corrected and saved back. */
    public synchronized HMCInput getInput() {
        this.input = new HMCInput(new File(this.getDirectory(), INPUT_NAME));
        this.correctAndSave();
        return this.input;
    }

    /** Sets "name = value" in the input as it is now; the input is corrected and saved. */
    public synchronized HMCInput setValue(String line) {
        this.getInput().getNamelist().setValue(line);
        this.correctAndSave();
        return this.input;
    }

    private void correctAndSave() {
        new HMCInputCorrector(this.input).correctInput();
        try {
            this.input.save();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void reload() {
        if (this.input != null) {
            this.input.load();
            this.correctAndSave();
        }
    }

    @Override
    public void writeInput() throws IOException {
        this.getInput().save();
        this.getCell().writeXYZ(new File(this.getDirectory(), "slhmc.xyz"));
    }

    @Override
    public BinaryPath getBinaryPath() {
        return NMDPath.getInstance();
    }

    @Override
    public String getEngineName() {
        return "slhmc";
    }

    @Override
    public String getCommand(String engine) {
        return engine + " " + INPUT_NAME + " slhmc.xyz > " + LOG_NAME + " 2>&1";
    }

    @Override
    public boolean hasCalculated() {
        return fileContains(new File(this.getDirectory(), LOG_NAME), "JOB DONE.");
    }
}
