/*
 * Exercises the SSH layer against a loopback host. It covers a folder upload and download that
 * skips heavy files, the fetching of tracked files through the filoide factory, and the name rules
 * of the heavy-file filters.
 */
package jalvazo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.LoopbackHost;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerFactory;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.lammps.LMProject;
import jalvazo.project.manyqe.MQEProject;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InitUtilSSHServersTest {

    @TempDir
    File local;

    /**
     * Server setup runs once before any test, since every test uses the loopback server or the
     * filters.
     */
    @BeforeAll
    static void setFilters() {
        InitUtilSSHServers.initializeSSHServers();
    }

    @Test
    void roundTripSkipsHeavyAndPhantomFiles() throws Exception {
        SSHServer server = LoopbackHost.server();
        // execute returns the command's output, trailing newline included.
        assertEquals("hello\n", server.execute("echo hello"));

        File source = new File(this.local, "source");
        // Five files, one of them nested: a wavefunction, a pseudopotential and a trajectory
        // beside two plain files, so that upload and download can be compared.
        for (String name : new String[] { "pw.out", "sub/data.txt", "pwscf.wfc1", "Si.UPF", "lammps.lammpstrj" }) {
            File file = new File(source, name);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), name);
        }
        String remote = server.getRemoteDirectory() + "/trip" + System.nanoTime() + "/project";
        assertTrue(server.upload(source, remote));
        // All five arrive, so the upload sends the heavy files too.
        assertEquals("5", server.execute("find " + remote + " -type f | wc -l").trim());

        File target = new File(this.local, "target");
        assertTrue(server.downloadAll(remote, target));
        assertEquals("pw.out", Files.readString(new File(target, "pw.out").toPath()));
        assertEquals("sub/data.txt", Files.readString(new File(target, "sub/data.txt").toPath()));
        // downloadAll leaves the wavefunction, pseudopotential and trajectory files on the server.
        assertFalse(new File(target, "pwscf.wfc1").exists());
        assertFalse(new File(target, "Si.UPF").exists());
        assertFalse(new File(target, "lammps.lammpstrj").exists());

        // A remote folder that does not exist makes downloadAll report false.
        assertFalse(server.downloadAll(remote + "/none", target));
    }

    @Test
    void filoideFetchesMissingFilesAndLogsAgain() throws Exception {
        SSHServer server = LoopbackHost.server();
        String remote = server.getRemoteDirectory() + "/filoide" + System.nanoTime();
        // Creating the files prints nothing, so execute returns an empty string rather than null.
        assertEquals("", server.execute("mkdir -p " + remote + " && cd " + remote
                + " && echo data > nnp.data && echo one > run.log"));

        File data = this.tracked("nnp.data", remote, server);
        assertEquals("data\n", Files.readString(data.toPath()));
        File log = this.tracked("run.log", remote, server);
        assertEquals("one\n", Files.readString(log.toPath()));

        // Both remote files change, but only the log is fetched again.
        server.execute("echo two > " + remote + "/run.log; echo changed > " + remote + "/nnp.data");
        assertEquals("two\n", Files.readString(this.tracked("run.log", remote, server).toPath()));
        // The data file keeps its first copy, since it already exists locally.
        assertEquals("data\n", Files.readString(this.tracked("nnp.data", remote, server).toPath()));
        // A file absent from the server yields null.
        assertNull(this.tracked("missing.dat", remote, server));
        // With no server, the tracked path itself is returned as the local file.
        assertEquals(new File(this.local, "local.only"), this.tracked("local.only", remote, null));
    }

    /**
     * Places the local file in the temp folder, sets its remote parent, and asks the factory for
     * the file, which fetches it as its filoide decides.
     */
    private File tracked(String name, String remote, SSHServer server) {
        TrackedFile file = new TrackedFile(new File(this.local, name));
        file.setParentForRemote(remote);
        return FiloideFactory.getInstance().getFiloide(file, server).getFile();
    }

    @Test
    void heavyFilesAreKnownByTheirNames() {
        FilenameFilter known = SSHServerFactory.getInstance().getKnownHeavyFileFilter();
        // Numbered wavefunction and restart files, charge and spin data, and pseudopotentials with
        // either extension case are all heavy.
        for (String name : new String[] { "charge-density.dat", "spin-polarization.old.dat", "wfc12.dat",
                "wfcup1.dat", "wfcdw3.dat", "pwscf.wfc10", "pwscf.mix2", "pwscf.d0psi.1", "pwscf.restart_lanczos.2",
                "pwscf.bar1", "pwscf.recover", "pwscf.recover3", "pwscf.pp", "O.upf", "Si.UPF" }) {
            assertTrue(known.accept(null, name), name);
        }
        // Near misses stay light: wfc.dat and pwscf.wfc lack the number, xpwscf.wfc1 has a prefix,
        // and bare UPF has no element, as does the empty name.
        for (String name : new String[] { "", "pw.out", "wfc.dat", "wfc1.xml", "pwscf.wfc", "xpwscf.wfc1",
                "pwscf.save", "charge-density.xml", "data-file-schema.xml", "UPF" }) {
            assertFalse(known.accept(null, name), name);
        }

        FilenameFilter remitted = SSHServerFactory.getInstance().getRemittedHeavyFileFilter();
        // Remitted names are archives of working folders: .tar.gz and .zip pass, while .rar and a
        // plain output do not.
        assertTrue(remitted.accept(null, LMProject.getTemporaryDirectoryName(".tar.gz")));
        assertTrue(remitted.accept(null, MQEProject.nameOfWorkDirectory(".zip")));
        assertFalse(remitted.accept(null, MQEProject.nameOfWorkDirectory(".rar")));
        assertFalse(remitted.accept(null, "pw.out"));
    }
}
