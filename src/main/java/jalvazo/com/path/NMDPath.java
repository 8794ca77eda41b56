package jalvazo.com.path;

import java.io.File;

/**
 * Paths of the neural-MD binaries, their MPI and licence (keys neuralmd.path, neuralmd.mpi,
 * neuralmd.license).
 */
public final class NMDPath extends BinaryPath {

    private static final NMDPath INSTANCE = new NMDPath();

    public static NMDPath getInstance() {
        return INSTANCE;
    }

    private NMDPath() {
        super("neuralmd");
    }

    public String getLicensePath() {
        return this.getValue("license");
    }

    public void setLicensePath(File file) {
        this.setFile("license", file);
    }
}
