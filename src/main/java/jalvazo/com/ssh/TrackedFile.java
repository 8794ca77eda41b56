package jalvazo.com.ssh;

import java.io.File;

/**
 * A local file with the remote folder it comes from: its remote path is that folder + "/" + its name.
 */
public class TrackedFile {

    private final File file;

    private String parentForRemote;

    public TrackedFile(File file) {
        this.file = file;
        this.parentForRemote = null;
    }

    public File getFile() {
        return this.file;
    }

    public void setParentForRemote(String parent) {
        this.parentForRemote = parent;
    }

    /** The path on the server; null without a remote folder. */
    public String getRemotePath() {
        if (this.file == null || this.parentForRemote == null) {
            return null;
        }

        return this.parentForRemote + "/" + this.file.getName();
    }
}
