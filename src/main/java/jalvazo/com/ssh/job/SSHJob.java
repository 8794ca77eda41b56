package jalvazo.com.ssh.job;

/**
 * A job the program started on a server: its remote folder, process id and command.
 */
public class SSHJob {

    private final String directory;

    private final String pid;

    private final String command;

    public SSHJob(String directory, String pid, String command) {
        this.directory = directory;
        this.pid = pid;
        this.command = command;
    }

    public String getDirectory() {
        return this.directory;
    }

    public String getPid() {
        return this.pid;
    }

    public String getCommand() {
        return this.command;
    }
}
