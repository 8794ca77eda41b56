/*
 * Starts a sub-project's engine and tracks it as a RunningNode. runCalculation refuses a second
 * job for the same project and has the current mode's sub-project write its input. It then either
 * launches a shell process in the sub-project folder or, when the project names a server, clears
 * the remote folder there, unpacks the engine, an optional mpirun and any needed driver under a
 * shared folder, uploads the inputs and hands the command to the server's job manager. Ended jobs
 * are dropped whenever the list is looked up, and the reason for the latest refused start is kept.
 */
package jalvazo.run;

import jalvazo.com.env.Environments;
import jalvazo.com.path.BinaryPath;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.job.SSHJobManager;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.SubProject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the engine of a project's current mode in its sub-project folder, on this machine or on the project's
 * server, and keeps the running jobs.
 */
public final class RunningManager {

    /**
     * Folder name used both under the projects folder, where the engine archives lie, and under
     * the server's remote directory, where they are unpacked.
     */
    private static final String NANOBIN = ".nanobin2.7";

    /**
     * Made on the first getInstance call and shared afterwards.
     */
    private static RunningManager instance = null;

    public static RunningManager getInstance() {
        if (instance == null) {
            instance = new RunningManager();
        }

        return instance;
    }

    /**
     * Jobs started through this manager; ended ones are pruned on every getNode.
     */
    private final List<RunningNode> nodes = new ArrayList<>();

    private String errorMessage;

    private RunningManager() {
        this.errorMessage = null;
    }

    /** The running job of that project (the same folder), or null. */
    public synchronized RunningNode getNode(Project project) {
        if (project == null) {
            return null;
        }

        // Pruning here means that an ended job no longer blocks a new run of the same project.
        this.nodes.removeIf(node -> !node.isAlive());
        for (RunningNode node : this.nodes) {
            // Matched by folder rather than by identity, so two Project objects for one folder
            // share a job.
            if (node.getProject().isSameProject(project)) {
                return node;
            }
        }

        return null;
    }

    /** Whether the engine of that mode runs for the project: a job started here, or one still on its server. */
    public boolean isRunning(Project project, ProjectMode mode) {
        RunningNode node = this.getNode(project);
        if (node != null) {
            // A local job of another mode counts as not running this mode, and the server is then
            // not asked.
            return node.getMode() == mode;
        }

        SSHServer server = project == null ? null : project.getRemoteSSHServer();
        String remotePath = project == null ? null : project.getDirectoryPathForRemote();
        SSHJobManager<?> jobManager = server == null ? null : server.getSSHJobManager();
        // Without a server, a job manager or a remote folder there is nothing to ask, so the
        // answer is false.
        if (jobManager == null || remotePath == null) {
            return false;
        }

        // the server holds one run of the project at a time, in its remote folder
        return jobManager.isRunning(remotePath);
    }

    /** Why the latest runCalculation did not start, or null. */
    public String getErrorMessage() {
        return this.errorMessage;
    }

    /** Writes the current mode's input and starts its engine here or on the project's server; null when not started. */
    public synchronized RunningNode runCalculation(Project project) {
        // Cleared first so that a stale message never outlives a successful start.
        this.errorMessage = null;
        if (project == null) {
            return null;
        }

        if (this.getNode(project) != null) {
            this.errorMessage = "a calculation of " + project.getName() + " is running.";
            return null;
        }

        ProjectMode mode = project.getMode();
        SubProject subProject = project.getSubProject(mode);
        RunningNode node = null;
        try {
            // The input is written before choosing where to run, so both paths start from fresh
            // files.
            subProject.writeInput();
            SSHServer server = project.getRemoteSSHServer();
            node = server == null ? this.runLocally(project, mode, subProject) : this.runRemotely(project, mode, subProject, server);
        } catch (IOException e) {
            // A failure on either path ends here: its message is kept and nothing is added to the
            // list.
            this.errorMessage = e.getMessage();
        }

        if (node != null) {
            this.nodes.add(node);
        }

        return node;
    }

    private RunningNode runLocally(Project project, ProjectMode mode, SubProject subProject) throws IOException {
        BinaryPath binaryPath = subProject.getBinaryPath();
        String path = binaryPath.getPath();
        // The engine folder must be set; a blank path is reported as such rather than as a missing
        // file.
        if (path == null || path.trim().isEmpty()) {
            throw new IOException("the folder of " + subProject.getEngineName() + " is not set.");
        }

        File engine = new File(path, subProject.getEngineName()).getAbsoluteFile();
        if (!engine.canExecute()) {
            throw new IOException("the engine is not found: " + engine);
        }

        String launcher = "";
        String mpiPath = binaryPath.getMPIPath();
        // mpirun is optional: when it is absent or not executable the engine starts directly,
        // otherwise it starts as one MPI rank.
        File mpirun = mpiPath == null || mpiPath.trim().isEmpty() ? null : new File(mpiPath, "mpirun").getAbsoluteFile();
        if (mpirun != null && mpirun.canExecute()) {
            launcher = SubProject.quote(mpirun.getPath()) + " -np 1 ";
        }

        // Run through sh -c so that the redirections inside getCommand, such as "> espresso.out
        // 2>&1", are applied by the shell in the sub-project folder.
        ProcessBuilder builder = new ProcessBuilder("sh", "-c", subProject.getCommand(launcher + SubProject.quote(engine.getPath())));
        builder.directory(subProject.getDirectory());
        builder.redirectErrorStream(true);
        // The process's own output is discarded, so nothing here has to read it while the engine
        // writes to the file named in the command.
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        // A local node holds the process and has no server or remote folder.
        return new RunningNode(project, mode, builder.start(), null, null);
    }

    /** Unpacks the engine (mpirun, a driver) from the projects folder's archives on the server, sends the files, starts the job. */
    private RunningNode runRemotely(Project project, ProjectMode mode, SubProject subProject, SSHServer server)
            throws IOException {
        String remotePath = project.getDirectoryPathForRemote();
        SSHJobManager<?> jobManager = server.getSSHJobManager();
        // a new run replaces the files of the project's remote folder
        String root = remotePath == null || jobManager == null ? null : server.execute("rm -rf " + SubProject.quote(remotePath)
                + " && mkdir -p "
                + SubProject.quote(server.getRemoteDirectory() + "/" + NANOBIN + "/bin") + " && cd "
                + SubProject.quote(server.getRemoteDirectory() + "/" + NANOBIN) + " && pwd");
        // A null or blank pwd answer covers a missing remote folder, a missing job manager and a
        // failed command alike.
        if (root == null || root.trim().isEmpty()) {
            throw new IOException("the server " + server.getName() + " cannot be used.");
        }

        // pwd ends with a newline; the trimmed absolute path prefixes every later remote path.
        root = root.trim();
        String exe = subProject.getEngineName();
        // Example for pw.x: if root/bin/pw.x is not executable, bin/pw.x.gz is sent, gunzipped and
        // made executable.
        if (!prepareRemotely(server, root, "bin/" + exe, "bin/" + exe + ".gz", "gunzip -f bin/" + exe + ".gz && chmod +x bin/" + exe)) {
            throw new IOException(exe + " cannot be sent to the server " + server.getName() + ".");
        }

        // A failed mpirun preparation is not an error; the job then starts without a launcher.
        boolean mpi = prepareRemotely(server, root, "mpi/bin/mpirun", "mpi.tgz", "tar xzf mpi.tgz");
        // Only these two engines need a driver folder, and a driver that cannot be prepared stops
        // the run.
        String driver = exe.equals("lammps_m3gnet") ? "m3gnet" : exe.equals("lammps_oc20") ? "oc20driver" : null;
        if (driver != null && !prepareRemotely(server, root, driver, driver + ".tgz", "tar xzf " + driver + ".tgz")) {
            throw new IOException(driver + " cannot be sent to the server " + server.getName() + ".");
        }

        // The upload follows the rm -rf above, so the remote folder holds only this run's files.
        if (!server.upload(subProject.getDirectory(), remotePath)) {
            throw new IOException("the files cannot be sent to the server " + server.getName() + ".");
        }

        String launcher = mpi ? SubProject.quote(root + "/mpi/bin/mpirun") + " -np 1 " : "";
        // The command is the same one used locally, but with paths under root; a null from
        // startJob means the job was not started.
        if (jobManager.startJob(remotePath, subProject.getCommand(launcher + SubProject.quote(root + "/bin/" + exe))) == null) {
            throw new IOException("the job cannot be started on the server " + server.getName() + ".");
        }

        // A remote node has no process; whether it is alive is asked of the server's job manager
        // for remotePath.
        return new RunningNode(project, mode, null, server, remotePath);
    }

    private static boolean prepareRemotely(SSHServer server, String root, String target, String archive, String unpack) {
        // A target that is already executable on the server is kept, and nothing is sent.
        String answer = server.execute("test -x " + SubProject.quote(root + "/" + target) + " && echo ok");
        File local = new File(Environments.getProjectsPathRegular(), NANOBIN + "/" + archive);
        // Otherwise the archive is sent only if it exists locally, and is then unpacked in root; a
        // null answer at any step leaves the result false.
        if (answer == null || !answer.contains("ok")) {
            answer = local.isFile() && server.upload(local, root + "/" + archive)
                    ? server.execute("cd " + SubProject.quote(root) + " && " + unpack + " && echo ok") : null;
        }

        // True only when one of the two commands echoed ok.
        return answer != null && answer.contains("ok");
    }
}
