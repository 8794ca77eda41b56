/*
 * Drives RunningManager end to end through the executables under exec.LINUX. Four ManyQE
 * single-point runs give results, and those results become NNP data. Training, then testing, must
 * reproduce that data with a tiny error, and the trained potential then drives a Metropolis run.
 * Each run is started, polled until the manager drops its node, and checked for a calculated
 * sub-project. Before each test the projects folder and engine paths are set; the projects
 * property is put back after.
 */
package jalvazo.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.app.grand.neuralmd.CalculationsStatus;
import jalvazo.com.path.NMDPath;
import jalvazo.com.path.QEPath;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.manyqe.MQEProject;
import jalvazo.project.nnp.NNPProject;
import jalvazo.run.nnp.type.NNPRunningType;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs through the engine stand-ins in stubs/exec.LINUX (the tests' working folder is stubs). */
class RunningManagerTest {

    @TempDir
    File tmp;

    /**
     * Earlier value of jalvazo.projects, kept so it can be put back after each test.
     */
    private String oldProjects;

    @BeforeEach
    void useFreshProjectsFolder() {
        this.oldProjects = System.getProperty("jalvazo.projects");
        System.setProperty("jalvazo.projects", new File(this.tmp, "projects").getPath());
        // Relative paths, so they resolve against the tests' working folder.
        File mpi = new File("exec.LINUX/mpi/bin");
        QEPath.getInstance().setPath(new File("exec.LINUX/qe_parallel"));
        QEPath.getInstance().setMPIPath(mpi);
        NMDPath.getInstance().setPath(new File("exec.LINUX/neuralmd"));
    }

    @AfterEach
    void restoreProjectsFolder() {
        // System.setProperty throws on a null value, so a property that was unset is restored as
        // an empty string.
        System.setProperty("jalvazo.projects", this.oldProjects == null ? "" : this.oldProjects);
    }

    private static Project newProject(File dir) {
        Project project = new Project(dir);
        project.getCell().setLattice(new double[][] { { 8, 0, 0 }, { 0, 8, 0 }, { 0, 0, 8 } });
        project.getCell().addAtom("Si", 0, 0, 0);
        project.getCell().addAtom("O", 2.9, 0, 0);
        project.getCell().addAtom("O", 0, 3.0, 0.2);
        return project;
    }

    /**
     * Polls every 100 ms for at most 600 rounds, about 60 seconds, until getNode returns null. It
     * then requires the node to have ended and the mode's sub-project to report a result; a
     * timeout falls through to that same assertion.
     */
    private static void runAndWait(Project project, ProjectMode mode) throws InterruptedException {
        project.setMode(mode);
        RunningNode node = RunningManager.getInstance().runCalculation(project);
        // A null node means the run never started; the manager's error message becomes the failure
        // text.
        assertNotNull(node, RunningManager.getInstance().getErrorMessage());
        for (int i = 0; i < 600 && RunningManager.getInstance().getNode(project) != null; i++) {
            Thread.sleep(100);
        }
        assertTrue(!node.isAlive() && project.getSubProject(mode).hasCalculated(), mode + " has not calculated.");
    }

    @Test
    void manyQEResultsTrainAndTestThePotentialThatRunsMetropolis() throws Exception {
        Project geometries = newProject(new File(this.tmp, "random"));
        MQEProject mqe = geometries.getMQEProject();
        for (int i = 1; i <= 4; i++) {
            // For i = 1 to 4 the second atom goes to x = 2.8, 3.0, 3.2 and 3.4, saved as
            // geom_0001.xyz to geom_0004.xyz.
            geometries.getCell().getAtoms().get(1).setPosition(2.6 + 0.2 * i, 0, 0);
            geometries.getCell().writeXYZ(new File(mqe.getWorkDirectory(), String.format("geom_%04d.xyz", i)));
        }
        runAndWait(geometries, ProjectMode.ManyQE);
        assertTrue(CalculationsStatus.manyqeHasCalculated(geometries));
        assertEquals(4, mqe.getResults().size());
        // Three force rows, one for each atom of the cell.
        assertEquals(3, mqe.getResults().get(0).getForces().length);

        Project nnp = new Project(new File(this.tmp, "nnp"));
        NNPProject nnpProject = nnp.getNNPProject();
        // The same ManyQE results are written once with the flag true and once with it false, and
        // both writes must succeed.
        assertTrue(nnpProject.writeData(new MQEProject[] { mqe }, true));
        assertTrue(nnpProject.writeData(new MQEProject[] { mqe }, false));
        nnpProject.setLatestRunningType(NNPRunningType.Training);
        runAndWait(nnp, ProjectMode.NNP);
        nnpProject.setLatestRunningType(NNPRunningType.Testing);
        runAndWait(nnp, ProjectMode.NNP);
        String log = Files.readString(new File(nnpProject.getDirectory(), nnpProject.getTestLogFileName()).toPath());
        // Pulls the number after "RMSE per atom =" from the test log; if the log lacks it,
        // replaceAll returns the whole text and parseDouble throws.
        double rmse = Double.parseDouble(log.replaceAll("(?s).*RMSE per atom = (\\S+).*", "$1"));
        assertTrue(rmse < 1.0e-6, log);

        Project metropolis = newProject(new File(this.tmp, "metropolis"));
        File potential = new File(nnpProject.getDirectory(), nnpProject.getDataFileName());
        // The trained potential is copied into the NNM folder under its own name, ready for the
        // Metropolis run.
        Files.copy(potential.toPath(), new File(metropolis.getNNMProject().getDirectory(), potential.getName()).toPath());
        runAndWait(metropolis, ProjectMode.NNMetropolis);
        // The run must leave exactly 20 entries in its movie directory.
        assertEquals(20, metropolis.getNNMProject().getMovieDirectory().list().length);
    }
}
