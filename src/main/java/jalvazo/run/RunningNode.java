package jalvazo.run;

import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.job.SSHJobManager;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;

/**
 * A running job of a project: a process on this machine, or a job in a folder on the project's server.
 */
public class RunningNode {

    private final Project project;

    private final ProjectMode mode;

    private final Process process;

    private final SSHServer server;

    private final String remoteDirectory;

    protected RunningNode(Project project, ProjectMode mode, Process process, SSHServer server, String remoteDirectory) {
        this.project = project;
        this.mode = mode;
        this.process = process;
        this.server = server;
        this.remoteDirectory = remoteDirectory;
    }

    public Project getProject() {
        return this.project;
    }

    /** The mode whose engine runs. */
    public ProjectMode getMode() {
        return this.mode;
    }

    /** The job's folder on the server, or null for a job on this machine. */
    public String getRemoteDirectory() {
        return this.remoteDirectory;
    }

    public boolean isAlive() {
        if (this.process != null) {
            return this.process.isAlive();
        }

        SSHJobManager<?> jobManager = this.server == null ? null : this.server.getSSHJobManager();
        return jobManager != null && jobManager.isRunning(this.remoteDirectory);
    }
}
