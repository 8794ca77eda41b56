/*
 * Wraps one remote account and drives the external ssh and scp programs for it. execute runs a
 * shell command, upload and download copy with scp, and downloadAll lists remote files with find
 * and then fetches them one by one. Each call builds its arguments through options, then hands
 * them to run, which waits up to a timeout and returns standard output or null. The job manager is
 * made lazily and uses this server for its remote calls.
 */
package jalvazo.com.ssh;

import jalvazo.com.env.Environments;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.job.SSHJob;
import jalvazo.com.ssh.job.SSHJobManager;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A server reached with the system's ssh and scp (key login, batch mode). Connections are shared
 * for a while (ssh's ControlMaster) where the system's ssh can. Failures print a message and give
 * null or false; nothing throws.
 */
public class SSHServer {

    /**
     * Seconds that execute waits for ssh before killing it.
     */
    private static final long COMMAND_TIMEOUT = 300L;

    private static final long COPY_TIMEOUT = 1800L;

    private final String name;

    private final String host;

    private final int port;

    private final String user;

    private final String directory;

    private String keyFile;

    private SSHJobManager<SSHJob> sshJobManager;

    public SSHServer(String name, String host, int port, String user, String directory) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.user = user;
        this.directory = directory;
        this.keyFile = null;
        this.sshJobManager = null;
    }

    /** Text quoted for a POSIX shell. */
    public static String quote(String text) {
        // Wraps the text in single quotes and turns each embedded quote into '\'' (close, escaped
        // quote, reopen); for example, it's becomes 'it'\''s', and null gives ''.
        return "'" + (text == null ? "" : text.replace("'", "'\\''")) + "'";
    }

    public String getName() {
        return this.name;
    }

    /** The folder on the server under which the projects are put. */
    public String getRemoteDirectory() {
        return this.directory;
    }

    /** The private key for the login; null uses ssh's own choice. */
    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    /** Runs a command on the server; its standard output, or null when it failed. */
    public String execute(String command) {
        if (command == null) {
            return null;
        }

        List<String> args = this.options("ssh", "-p");
        // -n goes right after the program name so ssh reads no standard input; the host and the
        // command must stay the last two arguments.
        args.add(1, "-n");
        args.add(this.user == null || this.user.isEmpty() ? this.host : (this.user + "@" + this.host));
        args.add(command);
        return this.run(args, COMMAND_TIMEOUT);
    }

    /** Copies a local file or folder to the remote path (a folder's files go into it). */
    public boolean upload(File local, String remotePath) {
        if (local == null || !local.exists() || remotePath == null) {
            return false;
        }

        // A folder is copied into remotePath itself and a file into the parent of its target, so
        // that folder is created first; for example, a file sent to /data/x/in.txt creates
        // /data/x.
        String remoteDir = local.isDirectory() ? remotePath : parentOf(remotePath);
        if (this.execute("mkdir -p " + quote(remoteDir)) == null) {
            return false;
        }

        List<String> args = this.options("scp", "-P");
        args.add(1, "-r");
        if (local.isDirectory()) {
            File[] children = local.listFiles();
            if (children == null || children.length < 1) {
                return true;
            }
            for (File child : children) {
                args.add(child.getPath());
            }
            // The trailing slash keeps the target a folder, so even a lone child lands inside it
            // instead of being copied under the folder's name.
            args.add(this.remote(remotePath + "/"));
        } else {
            args.add(local.getPath());
            args.add(this.remote(remotePath));
        }

        return this.run(args, COPY_TIMEOUT) != null;
    }

    /** Copies one remote file to the local file. */
    public boolean download(String remotePath, File local) {
        if (remotePath == null || local == null) {
            return false;
        }

        File parent = local.getAbsoluteFile().getParentFile();
        // scp does not create the local parent folder, so it is made here first; if that fails,
        // the copy is not tried.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }

        List<String> args = this.options("scp", "-P");
        args.add(this.remote(remotePath));
        args.add(local.getPath());
        return this.run(args, COPY_TIMEOUT) != null && local.isFile();
    }

    /** Copies a remote folder's files into the local folder, skipping heavy and phantom files. */
    public boolean downloadAll(String remoteDirectory, File localDirectory) {
        if (remoteDirectory == null || localDirectory == null) {
            return false;
        }

        // Running find from inside the folder yields paths such as ./sub/a.txt, one per line,
        // relative to remoteDirectory.
        String list = this.execute("cd " + quote(remoteDirectory) + " && find . -type f");
        if (list == null) {
            return false;
        }

        SSHServerFactory factory = SSHServerFactory.getInstance();
        FilenameFilter[] filters = {
                factory.getKnownHeavyFileFilter(), factory.getRemittedHeavyFileFilter(),
                FiloideFactory.getInstance().getPhantomFilter()
        };

        boolean all = true;
        for (String line : list.split("\n")) {
            // Strips the leading ./, so ./sub/a.txt becomes sub/a.txt, which is then used both
            // under localDirectory and after remoteDirectory.
            String path = line.startsWith("./") ? line.substring(2) : line.trim();
            if (path.isEmpty()) {
                continue;
            }

            File local = new File(localDirectory, path);
            // A name that any filter accepts (heavy or phantom) is skipped instead of downloaded;
            // filters left unset are passed over.
            if (isAccepted(filters, local.getParentFile(), local.getName())) {
                continue;
            }

            // download is called before && all, so one failure does not stop the remaining files;
            // the result is false if any of them failed.
            all = this.download(remoteDirectory + "/" + path, local) && all;
        }

        return all;
    }

    public synchronized SSHJobManager<SSHJob> getSSHJobManager() {
        if (this.sshJobManager == null) {
            this.sshJobManager = new SSHJobManager<>(this, SSHJob::new);
        }

        return this.sshJobManager;
    }

    private static boolean isAccepted(FilenameFilter[] filters, File dir, String name) {
        for (FilenameFilter filter : filters) {
            if (filter != null && filter.accept(dir, name)) {
                return true;
            }
        }

        return false;
    }

    private static String parentOf(String path) {
        int index = path.lastIndexOf('/');
        // Returns the part before the last slash: /a/b/c gives /a/b, /c gives /, and c with no
        // slash gives the current folder ".".
        return index > 0 ? path.substring(0, index) : (index == 0 ? "/" : ".");
    }

    private String remote(String path) {
        String login = this.user == null || this.user.isEmpty() ? this.host : (this.user + "@" + this.host);
        return login + ":" + path;
    }

    private List<String> options(String program, String portFlag) {
        List<String> args = new ArrayList<>();
        args.add(program);
        args.add(portFlag);
        args.add(Integer.toString(this.port));
        // BatchMode makes a missing key fail instead of prompting, accept-new records unknown host
        // keys but rejects changed ones, and ConnectTimeout limits the connection attempt to 10
        // seconds.
        for (String option : new String[] {
                "BatchMode=yes", "StrictHostKeyChecking=accept-new", "ConnectTimeout=10", "LogLevel=ERROR" }) {
            args.add("-o");
            args.add(option);
        }

        String home = Environments.getHomePathRegular();
        // Connection sharing needs a socket folder, so it is used only off Windows and only when
        // ~/.ssh exists. %C gives one socket per host, port and user, and the master stays open 60
        // seconds after its last use.
        if (!Environments.isWindows() && home != null && new File(home, ".ssh").isDirectory()) {
            args.add("-o");
            args.add("ControlMaster=auto");
            args.add("-o");
            args.add("ControlPath=" + new File(home, ".ssh").getPath() + "/cm-%C");
            args.add("-o");
            args.add("ControlPersist=60");
        }

        if (this.keyFile != null && !this.keyFile.isEmpty()) {
            args.add("-i");
            args.add(this.keyFile);
        }

        return args;
    }

    /** Runs the program; its standard output when it ends with 0 in time, else null and a message. */
    private String run(List<String> args, long timeout) {
        File outFile = null;
        File errFile = null;
        try {
            outFile = File.createTempFile("ssh", ".out");
            errFile = File.createTempFile("ssh", ".err");
            // Output and errors go to temp files so a large output cannot fill a pipe and stall
            // the process while it is awaited.
            Process process = new ProcessBuilder(args).redirectOutput(outFile).redirectError(errFile).start();
            // Closing standard input gives the program end of input at once.
            process.getOutputStream().close();

            if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                System.err.println("[" + this.name + "] timed out: " + String.join(" ", args));
                return null;
            }

            if (process.exitValue() != 0) {
                String err = Files.readString(errFile.toPath(), StandardCharsets.UTF_8).trim();
                // The message shows stderr, or the last argument (the command or the destination)
                // when stderr is empty.
                System.err.println("[" + this.name + "] " + args.get(0) + " failed (" + process.exitValue() + "): "
                        + (err.isEmpty() ? args.get(args.size() - 1) : err));
                return null;
            }

            return Files.readString(outFile.toPath(), StandardCharsets.UTF_8);

        } catch (Exception e) {
            System.err.println("[" + this.name + "] " + e);
            return null;

        } finally {
            if (outFile != null) {
                outFile.delete();
            }
            if (errFile != null) {
                errFile.delete();
            }
        }
    }
}
