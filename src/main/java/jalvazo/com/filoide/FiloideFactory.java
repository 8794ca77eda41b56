package jalvazo.com.filoide;

import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;

import java.io.FilenameFilter;

/**
 * Makes Filoides and holds the names they go by: log files (always fetched again) and phantom files
 * (left on the server by bulk downloads).
 */
public final class FiloideFactory {

    private static FiloideFactory instance = null;

    public static synchronized FiloideFactory getInstance() {
        if (instance == null) {
            instance = new FiloideFactory();
        }

        return instance;
    }

    private FilenameFilter logfileFilter;

    private FilenameFilter phantomFilter;

    private FiloideFactory() {
        this.logfileFilter = null;
        this.phantomFilter = null;
    }

    public void setLogfileFilter(FilenameFilter filter) {
        this.logfileFilter = filter;
    }

    public FilenameFilter getPhantomFilter() {
        return this.phantomFilter;
    }

    public void setPhantomFilter(FilenameFilter filter) {
        this.phantomFilter = filter;
    }

    /** A Filoide of the file; server null means the file is only local. */
    public Filoide getFiloide(TrackedFile file, SSHServer server) {
        if (file == null) {
            return null;
        }

        return new Filoide(file, server, this.logfileFilter);
    }
}
