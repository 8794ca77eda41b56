package jalvazo.com.ssh.job;

import jalvazo.com.env.Environments;
import jalvazo.com.ssh.SSHServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The jobs the program started on a server, remembered across runs in the projects folder
 * (ssh-jobs/SERVER.list, one "pid TAB folder TAB command" a line). Ended jobs are forgotten when seen.
 */
public class SSHJobManager<J extends SSHJob> {

    /** The file in the job's folder that takes its output. */
    public static final String JOB_OUTPUT = "job.out";

    private static final long CACHE_MILLIS = 3000L;

    public interface JobMaker<J> {
        J makeJob(String directory, String pid, String command);
    }

    private final SSHServer server;

    private final JobMaker<J> jobMaker;

    private List<J> cachedJobs;

    private long cachedTime;

    public SSHJobManager(SSHServer server, JobMaker<J> jobMaker) {
        this.server = server;
        this.jobMaker = jobMaker;
        this.cachedJobs = null;
        this.cachedTime = 0L;
    }

    /**
     * The jobs still running (alive and not a zombie); the recorded ones when the server cannot be asked;
     * no ssh call when none is recorded.
     */
    public synchronized List<J> getJobs() {
        List<J> jobs = this.readJobs();
        if (!jobs.isEmpty()) {
            StringBuilder command = new StringBuilder("for p in");
            jobs.forEach(job -> command.append(' ').append(job.getPid()));
            command.append("; do kill -0 $p 2>/dev/null && ! ps -o stat= -p $p 2>/dev/null | grep -q Z && echo $p; done; true");

            String output = this.server.execute(command.toString());
            if (output != null) {
                Set<String> alive = new HashSet<>(Arrays.asList(output.trim().split("\\s+")));
                int numJobs = jobs.size();
                jobs.removeIf(job -> !alive.contains(job.getPid()));
                if (jobs.size() < numJobs) {
                    this.writeJobs(jobs);
                }
            }
        }

        this.cachedJobs = jobs;
        this.cachedTime = System.currentTimeMillis();
        return new ArrayList<>(jobs);
    }

    /** Starts the command in the remote folder in the background; null when it could not start. */
    public synchronized J startJob(String remoteDirectory, String command) {
        if (remoteDirectory == null || command == null) {
            return null;
        }

        String dir = SSHServer.quote(remoteDirectory);
        String output = this.server.execute("mkdir -p " + dir + " && cd " + dir + " || exit 1; nohup sh -c "
                + SSHServer.quote(command) + " > " + JOB_OUTPUT + " 2>&1 < /dev/null & echo $!");
        String pid = output == null ? "" : output.trim();
        if (!pid.matches("[0-9]+")) {
            System.err.println("[" + this.server.getName() + "] job not started in " + remoteDirectory);
            return null;
        }

        J job = this.jobMaker.makeJob(remoteDirectory, pid, command.replaceAll("[\t\r\n]+", " "));
        List<J> jobs = this.readJobs();
        jobs.add(job);
        this.writeJobs(jobs);
        this.cachedJobs = null;
        return job;
    }

    /** Whether a job started in that remote folder, or in a folder under it, still runs (asked at most every few seconds). */
    public synchronized boolean isRunning(String remoteDirectory) {
        if (remoteDirectory == null) {
            return false;
        }

        boolean fresh = this.cachedJobs != null && System.currentTimeMillis() - this.cachedTime < CACHE_MILLIS;
        List<J> jobs = fresh ? this.cachedJobs : this.getJobs();
        String dir = remoteDirectory.replaceAll("/+$", "");
        for (J job : jobs) {
            String jobDir = job.getDirectory();
            if (jobDir.equals(dir) || jobDir.startsWith(dir + "/")) {
                return true;
            }
        }

        return false;
    }

    private File getListFile() {
        String path = Environments.getProjectsPath();
        if (path == null) {
            return null;
        }

        String name = String.valueOf(this.server.getName()).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(new File(path, "ssh-jobs"), name + ".list");
    }

    private List<J> readJobs() {
        List<J> jobs = new ArrayList<>();
        File file = this.getListFile();
        if (file == null || !file.isFile()) {
            return jobs;
        }

        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] items = line.split("\t", 3);
                if (items.length == 3 && items[0].matches("[0-9]+")) {
                    jobs.add(this.jobMaker.makeJob(items[1], items[0], items[2]));
                }
            }
        } catch (Exception e) {
            System.err.println("cannot read " + file + ": " + e);
        }

        return jobs;
    }

    private void writeJobs(List<J> jobs) {
        File file = this.getListFile();
        if (file == null) {
            return;
        }

        List<String> lines = new ArrayList<>();
        jobs.forEach(job -> lines.add(job.getPid() + "\t" + job.getDirectory() + "\t" + job.getCommand()));
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("cannot write " + file + ": " + e);
        }
    }
}
