package jalvazo.com.path;

/**
 * Paths of the lammps binaries and of their MPI (keys lammps.path, lammps.mpi).
 */
public final class LMPath extends BinaryPath {

    private static final LMPath INSTANCE = new LMPath();

    public static LMPath getInstance() {
        return INSTANCE;
    }

    private LMPath() {
        super("lammps");
    }
}
