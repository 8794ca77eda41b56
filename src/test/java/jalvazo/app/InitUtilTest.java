/*
 * Checks the start-up helpers against a fresh projects folder set through the jalvazo.projects
 * property. The tests cover rotation of the log files, packing of the engine binaries followed by
 * two remote LAMMPS runs on a loopback server, and default binary paths with conda pythons found
 * under a fake home. Each test swaps the property in before it runs and restores it after.
 */
package jalvazo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.com.path.LMPath;
import jalvazo.com.path.NMDPath;
import jalvazo.com.path.PythonPath;
import jalvazo.com.path.QEPath;
import jalvazo.com.ssh.LoopbackHost;
import jalvazo.com.ssh.SSHServer;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.run.RunningManager;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InitUtilTest {

    @TempDir
    Path projects;

    private String oldProjects;

    @BeforeEach
    void useFreshProjects() {
        // Saves the previous value so it can be put back after the test.
        this.oldProjects = System.setProperty("jalvazo.projects", this.projects.toString());
    }

    @AfterEach
    void restoreProjects() {
        System.setProperty("jalvazo.projects", this.oldProjects);
    }

    @Test
    void logFilesKeepAtMostFour() throws Exception {
        // Six out logs and six err logs whose ages follow the index: file i is modified at
        // 1,000,000 ms times (i+1).
        for (int i = 0; i < 6; i++) {
            for (String name : new String[] { "_logOut.", "_logErr." }) {
                File file = Files.createFile(this.projects.resolve(name + i + ".txt")).toFile();
                file.setLastModified(1000000L * (i + 1));
            }
        }

        // setLogFiles redirects the standard streams, so both are restored whatever happens.
        PrintStream out = System.out;
        PrintStream err = System.err;
        try {
            InitUtilLogFiles.setLogFiles();
            System.out.println("to the log");
        } finally {
            System.setOut(out);
            System.setErr(err);
        }

        String[] outs = this.projects.toFile().list((dir, name) -> name.startsWith("_logOut."));
        // Four of each kind remain, and the cut falls between index 2 and index 3, so the oldest
        // files go first.
        assertEquals(4, outs.length);
        assertEquals(4, this.projects.toFile().list((dir, name) -> name.startsWith("_logErr.")).length);
        assertFalse(new File(this.projects.toFile(), "_logOut.2.txt").exists());
        assertTrue(new File(this.projects.toFile(), "_logOut.3.txt").exists());
    }

    @Test
    void binariesAreCopiedAndZippedAndDriversTarredForARemoteRun() throws Exception {
        // Packing may finish after this call returns, hence the polling below for up to 20 s.
        InitUtilLinuxBinaries.prepareLinuxBinaries();

        File rootDir = this.projects.resolve(".nanobin2.7").toFile();
        // Done means the archive exists and the unpacked name does not; bin/ entries become .gz,
        // the rest .tgz, e.g. bin/pw.x becomes bin/pw.x.gz.
        Predicate<String> made = name -> new File(rootDir, name + (name.startsWith("bin/") ? ".gz" : ".tgz")).isFile()
                && !new File(rootDir, name).exists();
        List<String> names = List.of("bin/pw.x", "bin/lammps", "bin/lammps_m3gnet", "mpi", "m3gnet", "oc20driver");
        long end = System.currentTimeMillis() + 20000L;
        while (!names.stream().allMatch(made) && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
        }

        assertTrue(names.stream().allMatch(made));
        Process tar = new ProcessBuilder("tar", "tzf", new File(rootDir, "mpi.tgz").getPath()).start();
        String list = new String(tar.getInputStream().readAllBytes());
        // The remote run unpacks mpi.tgz and then looks for mpi/bin/mpirun, so the archive must
        // hold that path.
        assertTrue(list.contains("mpi/bin/mpirun"), list);

        // A run on the server replaces the files of the run before, directly in the project's remote folder.
        SSHServer server = LoopbackHost.server();
        server.execute("rm -rf " + server.getRemoteDirectory()); // a new server folder, where M3GNet runs first
        Project project = new Project(this.projects.resolve("remote").toFile());
        project.setRemoteSSHServer(LoopbackHost.NAME);
        project.setMode(ProjectMode.LAMMPS);
        String remote = project.getDirectoryPathForRemote();
        // The m3gnet pair style leads to the lammps_m3gnet engine and any other style to plain
        // lammps, as the log check below shows.
        for (String style : new String[] { "m3gnet", "lj/cut 5.0" }) {
            // A stale file planted before each run must be gone afterwards.
            server.execute("mkdir -p " + remote + " && touch " + remote + "/stale");
            project.getLMProject().getInput().setText("read_data lammps.data\npair_style " + style + "\nrun 10");
            // The manager's error message becomes the failure text.
            assertNotNull(RunningManager.getInstance().runCalculation(project), RunningManager.getInstance().getErrorMessage());
            // Waits up to 100 times 0.5 s for the job to leave the running list.
            for (int i = 0; i < 100 && RunningManager.getInstance().getNode(project) != null; i++) {
                Thread.sleep(500L);
            }
            assertNull(server.execute("ls " + remote + "/stale"));
            // The first log line tells which engine ran.
            assertTrue(server.execute("head -1 " + remote + "/log.lammps").contains(style.equals("m3gnet") ? "lammps_m3gnet with /" : " lammps\n"));
        }

        // The driver folder from the first run stays unpacked in the shared folder two levels
        // above the project's remote folder.
        assertNotNull(server.execute("ls " + remote + "/../../.nanobin2.7/m3gnet/README"));
    }

    @Test
    void binaryPathsGetDefaultsAndCondaPythons() throws Exception {
        // Two fake interpreters: the base conda one and one in the ocp-models environment.
        Path home = this.projects.resolve("home");
        Path python = makePython(home.resolve("miniconda3/bin/python"));
        Path ocPython = makePython(home.resolve("miniconda3/envs/ocp-models/bin/python3"));

        // A path set beforehand must survive setBinaryPath, while the unset ones get defaults.
        LMPath.getInstance().setPath(new File("my-lammps"));
        // The fake home is where the conda lookup finds the fake interpreters.
        String oldHome = System.setProperty("user.home", home.toString());
        try {
            InitUtilBinaryPath.setBinaryPath();
            InitUtilCopyFiles.copyFiles();
        } finally {
            System.setProperty("user.home", oldHome);
        }

        // The defaults resolve against the working directory.
        assertEquals(new File("exec.LINUX/qe_parallel").getAbsolutePath(), QEPath.getInstance().getPath());
        assertEquals(new File("exec.LINUX/mpi/bin").getAbsolutePath(), QEPath.getInstance().getMPIPath());
        assertEquals(new File("my-lammps").getAbsolutePath(), LMPath.getInstance().getPath());
        assertEquals(new File("license/neumd.lic").getAbsolutePath(), NMDPath.getInstance().getLicensePath());
        // Both python paths are the folders that hold the interpreter, not the files themselves.
        assertEquals(python.getParent().toString(), PythonPath.getInstance("m3gnet").getPath());
        assertEquals("python", PythonPath.getInstance("m3gnet").getCommand());
        assertEquals(ocPython.getParent().toString(), PythonPath.getInstance("oc20").getPath());
        // copyFiles fills the projects folder's pseudo folder, checked here through H.upf.
        assertTrue(this.projects.resolve("pseudo/H.upf").toFile().isFile());
    }

    private static Path makePython(Path path) throws Exception {
        Files.createDirectories(path.getParent());
        Files.writeString(path, "#!/bin/sh\n");
        path.toFile().setExecutable(true);
        return path;
    }
}
