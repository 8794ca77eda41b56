package jalvazo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.com.path.LMPath;
import jalvazo.com.path.NMDPath;
import jalvazo.com.path.PythonPath;
import jalvazo.com.path.QEPath;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InitUtilTest {

    private static final String OWN_TEXT = "#!/bin/sh\n# made by InitUtilTest\n";

    @TempDir
    Path projects;

    private String oldProjects;

    @BeforeEach
    void useFreshProjects() {
        this.oldProjects = System.setProperty("jalvazo.projects", this.projects.toString());
    }

    @AfterEach
    void restoreProjects() {
        System.setProperty("jalvazo.projects", this.oldProjects);
    }

    @Test
    void logFilesKeepAtMostFour() throws Exception {
        for (int i = 0; i < 6; i++) {
            for (String name : new String[] { "_logOut.", "_logErr." }) {
                File file = Files.createFile(this.projects.resolve(name + i + ".txt")).toFile();
                file.setLastModified(1000000L * (i + 1));
            }
        }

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
        assertEquals(4, outs.length);
        assertEquals(4, this.projects.toFile().list((dir, name) -> name.startsWith("_logErr.")).length);
        assertFalse(new File(this.projects.toFile(), "_logOut.2.txt").exists());
        assertTrue(new File(this.projects.toFile(), "_logOut.3.txt").exists());
    }

    @Test
    void binariesAreCopiedAndZippedAndMpiTarred() throws Exception {
        File pwx = new File("exec.LINUX/qe_parallel/pw.x");
        File mpirun = new File("exec.LINUX/mpi/bin/mpirun");
        boolean ownPwx = makeIfAbsent(pwx);
        boolean ownMpirun = makeIfAbsent(mpirun);
        try {
            InitUtilLinuxBinaries.prepareLinuxBinaries();

            File rootDir = this.projects.resolve(".nanobin2.7").toFile();
            File zipFile = new File(rootDir, "bin/pw.x.gz");
            File tarFile = new File(rootDir, "mpi.tgz");
            long end = System.currentTimeMillis() + 20000L;
            while (!(zipFile.isFile() && tarFile.isFile() && !new File(rootDir, "mpi").exists())
                    && System.currentTimeMillis() < end) {
                Thread.sleep(100L);
            }

            assertTrue(zipFile.isFile());
            assertFalse(new File(rootDir, "bin/pw.x").exists());
            Process tar = new ProcessBuilder("tar", "tzf", tarFile.getPath()).start();
            String list = new String(tar.getInputStream().readAllBytes());
            assertTrue(list.contains("mpi/bin/mpirun"), list);
        } finally {
            removeIfOwn(pwx, ownPwx);
            removeIfOwn(mpirun, ownMpirun);
        }
    }

    private static boolean makeIfAbsent(File file) throws Exception {
        if (file.exists()) {
            return false;
        }

        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), OWN_TEXT);
        return true;
    }

    /**
     * Removes the file made by the test (if still its own) and the folders left empty by that.
     */
    private static void removeIfOwn(File file, boolean own) throws Exception {
        own = own && file.isFile() && OWN_TEXT.equals(Files.readString(file.toPath()));
        for (File f = file; own && !f.getName().equals("exec.LINUX"); f = f.getParentFile()) {
            f.delete();
        }
    }

    @Test
    void binaryPathsGetDefaultsAndCondaPythons() throws Exception {
        Path home = this.projects.resolve("home");
        Path python = makePython(home.resolve("miniconda3/bin/python"));
        Path ocPython = makePython(home.resolve("miniconda3/envs/ocp-models/bin/python3"));

        LMPath.getInstance().setPath(new File("my-lammps"));
        String oldHome = System.setProperty("user.home", home.toString());
        try {
            InitUtilBinaryPath.setBinaryPath();
            InitUtilCopyFiles.copyFiles();
        } finally {
            System.setProperty("user.home", oldHome);
        }

        assertEquals(new File("exec.LINUX/qe_parallel").getAbsolutePath(), QEPath.getInstance().getPath());
        assertEquals(new File("exec.LINUX/mpi/bin").getAbsolutePath(), QEPath.getInstance().getMPIPath());
        assertEquals(new File("my-lammps").getAbsolutePath(), LMPath.getInstance().getPath());
        assertEquals(new File("license/neumd.lic").getAbsolutePath(), NMDPath.getInstance().getLicensePath());
        assertEquals(python.getParent().toString(), PythonPath.getInstance("m3gnet").getPath());
        assertEquals("python", PythonPath.getInstance("m3gnet").getCommand());
        assertEquals(ocPython.getParent().toString(), PythonPath.getInstance("oc20").getPath());
        assertTrue(this.projects.resolve("pseudo/H.upf").toFile().isFile());
    }

    private static Path makePython(Path path) throws Exception {
        Files.createDirectories(path.getParent());
        Files.writeString(path, "#!/bin/sh\n");
        path.toFile().setExecutable(true);
        return path;
    }
}
