package jalvazo.com.filoide;

import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A file that may live on a server: the local copy is fetched when it is missing, or always when it is a log file.
 */
public class Filoide {

    private final TrackedFile trackedFile;

    private final SSHServer server;

    private final FilenameFilter logfileFilter;

    Filoide(TrackedFile trackedFile, SSHServer server, FilenameFilter logfileFilter) {
        this.trackedFile = trackedFile;
        this.server = server;
        this.logfileFilter = logfileFilter;
    }

    /** The local file, fetched first from the server when needed; null when it cannot be had. */
    public File getFile() {
        File file = this.trackedFile.getFile();
        if (file == null || this.server == null) {
            return file;
        }

        String remotePath = this.trackedFile.getRemotePath();
        boolean isLog = this.logfileFilter != null && this.logfileFilter.accept(file.getParentFile(), file.getName());
        if (remotePath != null && (isLog || !file.exists())) {
            this.server.download(remotePath, file);
        }

        return file.exists() ? file : null;
    }
}
