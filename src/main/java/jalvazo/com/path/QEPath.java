package jalvazo.com.path;

/**
 * Paths of the qe binaries and of their MPI (keys qe.path, qe.mpi).
 */
public final class QEPath extends BinaryPath {

    private static final QEPath INSTANCE = new QEPath();

    public static QEPath getInstance() {
        return INSTANCE;
    }

    private QEPath() {
        super("qe");
    }
}
