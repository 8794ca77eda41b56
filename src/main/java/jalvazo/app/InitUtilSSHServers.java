/*
 * Sets up file-name filters on the Filoide and SSH server factory singletons, then starts a
 * background thread that asks each configured SSH server's job manager for its jobs. The filters
 * are (dir, name) lambdas, and every one rejects a null or empty name before any other check. The
 * known-heavy filter accepts fixed names, numbered name patterns and suffixes. The remitted-heavy
 * filter accepts project directory names combined with archive suffixes. Filter registration
 * finishes before the thread starts, so the filters are in place before any job listing begins.
 */
package jalvazo.app;

import jalvazo.com.env.Environments;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerFactory;
import jalvazo.com.ssh.job.SSHJobManager;
import jalvazo.project.lammps.LMProject;
import jalvazo.project.manyqe.MQEProject;
import jalvazo.project.nnm.NNMProject;
import jalvazo.project.qe.QEProject;
import jalvazo.project.slhmc.HMCProject;

import java.util.regex.Pattern;

public final class InitUtilSSHServers {

    private InitUtilSSHServers() {
    }

    /**
     * These patterns are checked with matches(), so the whole name must fit: "wfc12.dat" passes
     * PATTERN_WFC1, while "wfc.dat" (no digit) and "wfc1.dat.bak" (trailing text) do not.
     */
    private static final Pattern PATTERN_WFC1 = Pattern.compile("wfc[0-9]+\\.dat");

    private static final Pattern PATTERN_WFC2 = Pattern.compile("wfcup[0-9]+\\.dat");

    private static final Pattern PATTERN_WFC3 = Pattern.compile("wfcdw[0-9]+\\.dat");

    /**
     * QEProject.getPrefix() is read once, when this class is initialized, so every prefix-based
     * pattern keeps that value; the ".pp" check in the heavy-file filter reads the prefix again on
     * each call.
     */
    private static final Pattern PATTERN_WFC4 = Pattern.compile(QEProject.getPrefix() + "\\.wfc[0-9]+");

    private static final Pattern PATTERN_MIX = Pattern.compile(QEProject.getPrefix() + "\\.mix[0-9]+");

    private static final Pattern PATTERN_TD1 = Pattern.compile(QEProject.getPrefix() + "\\.d0psi\\.[0-9]+");

    private static final Pattern PATTERN_TD2 = Pattern.compile(QEProject.getPrefix() + "\\.d0psi2\\.[0-9]+");

    private static final Pattern PATTERN_TD3 = Pattern.compile(QEProject.getPrefix() + "\\.restart_lanczos\\.[0-9]+");

    private static final Pattern PATTERN_PH1 = Pattern.compile(QEProject.getPrefix() + "\\.bar[0-9]+");

    private static final Pattern PATTERN_PH2 = Pattern.compile(QEProject.getPrefix() + "\\.dwf[0-9]+");

    private static final Pattern PATTERN_PH3 = Pattern.compile(QEProject.getPrefix() + "\\.mixd[0-9]+");

    private static final Pattern PATTERN_PH4 = Pattern.compile(QEProject.getPrefix() + "\\.prd[0-9]+");

    /**
     * Unlike the other numbered patterns this one uses [0-9]*, so the prefix followed by
     * ".recover" with no digits at all also matches.
     */
    private static final Pattern PATTERN_PH5 = Pattern.compile(QEProject.getPrefix() + "\\.recover[0-9]*");

    /**
     * Filters are registered synchronously before the thread starts. The thread is never joined,
     * so this method returns at once instead of waiting for the servers to answer.
     */
    protected static void initializeSSHServers() {
        defineFileNames();

        Thread thread = new Thread(() -> {
            listJobsOnSSHServers();
        });
        thread.start();
    }

    private static void defineFileNames() {
        // The test is case-sensitive: "run.log" and "log.3" pass, and so does any name that merely
        // ends in "log", such as "catalog", while "RUN.LOG" does not.
        FiloideFactory.getInstance().setLogfileFilter((dir, name) -> {
            if (name == null || name.isEmpty()) {
                return false;
            } else if (name.endsWith("log") || name.contains("log.")) {
                return true;
            } else {
                return false;
            }
        });

        FiloideFactory.getInstance().setPhantomFilter((dir, name) -> {
            if (name == null || name.isEmpty()) {
                return false;
            } else {
                return LMProject.isDumpFileName(name);
            }
        });

        // The checks run in order and the first hit returns true. Fixed names come first, then the
        // numbered patterns, then the prefix plus ".pp", then any name ending in ".UPF" or ".upf".
        // Anything else is false.
        SSHServerFactory.getInstance().setKnownHeavyFileFilter((dir, name) -> {
            if (name == null || name.isEmpty()) {
                return false;
            } else if (name.equals("charge-density.dat")
                    || name.equals("charge-density.old.dat")) {
                return true;
            } else if (name.equals("charge-old.dat")
                    || name.equals("charge-old2.dat")) {
                return true;
            } else if (name.equals("spin-polarization.dat")
                    || name.equals("spin-polarization.old.dat")) {
                return true;
            } else if (name.equals("ekin-density.dat")
                    || name.equals("ekin-density.old.dat")) {
                return true;
            } else if (PATTERN_WFC1.matcher(name).matches()) {
                return true;
            } else if (PATTERN_WFC2.matcher(name).matches()) {
                return true;
            } else if (PATTERN_WFC3.matcher(name).matches()) {
                return true;
            } else if (PATTERN_WFC4.matcher(name).matches()) {
                return true;
            } else if (PATTERN_MIX.matcher(name).matches()) {
                return true;
            } else if (PATTERN_TD1.matcher(name).matches()) {
                return true;
            } else if (PATTERN_TD2.matcher(name).matches()) {
                return true;
            } else if (PATTERN_TD3.matcher(name).matches()) {
                return true;
            } else if (PATTERN_PH1.matcher(name).matches()) {
                return true;
            } else if (PATTERN_PH2.matcher(name).matches()) {
                return true;
            } else if (PATTERN_PH3.matcher(name).matches()) {
                return true;
            } else if (PATTERN_PH4.matcher(name).matches()) {
                return true;
            } else if (PATTERN_PH5.matcher(name).matches()) {
                return true;
            } else if (name.equals(QEProject.getPrefix() + ".pp")) {
                return true;
            } else if (name.endsWith(".UPF") || name.endsWith(".upf")) {
                return true;
            } else {
                return false;
            }
        });

        // Each branch takes one directory name from a project class and combines it with each of
        // five archive suffixes. The name must equal one of these exactly, so the same directory
        // archived under any other suffix, such as ".tar.xz", is rejected.
        SSHServerFactory.getInstance().setRemittedHeavyFileFilter((dir, name) -> {
            if (name == null || name.isEmpty()) {
                return false;
            } else if (name.equals(LMProject.getTemporaryDirectoryName(".zip"))
                    || name.equals(LMProject.getTemporaryDirectoryName(".tar.gz"))
                    || name.equals(LMProject.getTemporaryDirectoryName(".tgz"))
                    || name.equals(LMProject.getTemporaryDirectoryName(".tar.bz2"))
                    || name.equals(LMProject.getTemporaryDirectoryName(".tbz2"))) {
                return true;
            } else if (name.equals(MQEProject.nameOfWorkDirectory(".zip"))
                    || name.equals(MQEProject.nameOfWorkDirectory(".tar.gz"))
                    || name.equals(MQEProject.nameOfWorkDirectory(".tgz"))
                    || name.equals(MQEProject.nameOfWorkDirectory(".tar.bz2"))
                    || name.equals(MQEProject.nameOfWorkDirectory(".tbz2"))) {
                return true;
            } else if (name.equals(NNMProject.nameOfDftDirectory(".zip"))
                    || name.equals(NNMProject.nameOfDftDirectory(".tar.gz"))
                    || name.equals(NNMProject.nameOfDftDirectory(".tgz"))
                    || name.equals(NNMProject.nameOfDftDirectory(".tar.bz2"))
                    || name.equals(NNMProject.nameOfDftDirectory(".tbz2"))) {
                return true;
            } else if (name.equals(NNMProject.nameOfMovieDirectory(".zip"))
                    || name.equals(NNMProject.nameOfMovieDirectory(".tar.gz"))
                    || name.equals(NNMProject.nameOfMovieDirectory(".tgz"))
                    || name.equals(NNMProject.nameOfMovieDirectory(".tar.bz2"))
                    || name.equals(NNMProject.nameOfMovieDirectory(".tbz2"))) {
                return true;
            } else if (name.equals(HMCProject.nameOfDatDirectory(".zip"))
                    || name.equals(HMCProject.nameOfDatDirectory(".tar.gz"))
                    || name.equals(HMCProject.nameOfDatDirectory(".tgz"))
                    || name.equals(HMCProject.nameOfDatDirectory(".tar.bz2"))
                    || name.equals(HMCProject.nameOfDatDirectory(".tbz2"))) {
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * On systems other than Linux, the "localhost" entry is removed from the factory itself before
     * the names are read, not just skipped here. Blank names, names with no server and servers
     * with no job manager are passed over. getJobs() is called for its effect and its result is
     * dropped.
     */
    private static void listJobsOnSSHServers() {
        if (!Environments.isLinux()) {
            SSHServerFactory.getInstance().removeServer("localhost");
        }

        String[] sshNames = SSHServerFactory.getInstance().getNames();
        if (sshNames == null || sshNames.length < 1) {
            return;
        }

        for (String sshName : sshNames) {
            if (sshName == null || sshName.isEmpty()) {
                continue;
            }

            SSHServer sshServer = SSHServerFactory.getInstance().getServer(sshName);
            if (sshServer == null) {
                continue;
            }

            SSHJobManager<?> sshJobManager = sshServer.getSSHJobManager();
            if (sshJobManager != null) {
                sshJobManager.getJobs();
            }
        }
    }
}
