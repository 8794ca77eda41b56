/*
 * Tests each way of opening a grand project's sub-projects, the dataset viewer's modeler button
 * and each TabsOperator method. Each must open a tab whose project has the expected calculation
 * mode and whose controller starts in the expected app mode. The open helper runs the opening on
 * the FX thread, then asks the main controller for that project's controller.
 */
package jalvazo.app.grand.neuralmd;

import static jalvazo.app.NLFXMainController.callOnFX;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jalvazo.app.FXTestSupport;
import jalvazo.app.NLFXMainController;
import jalvazo.app.grand.neuralmd.viewer.dataset.NMDFXDatasetViewerController;
import jalvazo.app.project.AppMode;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.run.nnp.type.NNPRunningType;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

class TabsOperatorTest {

    // the viewer's timer actions outlive the test
    @TempDir(cleanup = CleanupMode.NEVER)
    File dir;

    NLFXMainController main;

    AppMode open(Supplier<Project> opening, ProjectMode mode) {
        Project project = callOnFX(opening);
        assertEquals(mode, project.getMode());
        return this.main.getProjectController(project).getAppMode();
    }

    @Test
    void eachEntryOpensItsTab() throws Exception {
        FXTestSupport.startFX();
        this.main = FXTestSupport.newMainController();
        File xyz = new File(this.dir, "w.xyz");
        // Three atoms, read as the sample geometry; below, ref is the sample's project and project
        // belongs to the random geometry derived from it.
        Files.writeString(xyz.toPath(), "3\n\nO 0 0 0\nH 0.96 0 0\nH -0.24 0.93 0\n");
        NMDProject nmd = new NMDProject(new File(this.dir, "grand"));
        var sample = nmd.addSampleGeometry(xyz);
        var random = nmd.addRandomGeometry(sample);
        Project ref = nmd.getProject(sample);
        Project project = nmd.getProject(random);
        TabsOperator tabs = new TabsOperator(this.main, nmd);

        // the dataset editor's button of the sample geometry
        Parent node = callOnFX(() -> new Scene((Parent) new NMDFXDatasetViewerController(this.main, nmd).getNode()).getRoot());
        // applyCss builds the controls' skins, so buttons nested inside them are in the graph that
        // lookupAll searches.
        NLFXMainController.runOnFX(() -> node.applyCss());
        // The supplier fires the first button labelled "QE (Modeler)" and yields ref, so the check
        // is that this button opened ref in QuantumESPRESSO mode within the modeler.
        assertEquals(AppMode.MODELER, this.open(() -> node.lookupAll(".button").stream()
                .filter(b -> "QE (Modeler)".equals(((Button) b).getText())).peek(b -> ((Button) b).fire())
                .map(b -> ref).findFirst().get(), ProjectMode.QuantumESPRESSO));

        assertEquals(AppMode.NORMAL, this.open(() -> tabs.openQETab(ref, false), ProjectMode.QuantumESPRESSO));
        assertEquals(AppMode.NORMAL, this.open(() -> tabs.openLammpsTab(project, ref, false), ProjectMode.LAMMPS));
        assertEquals(AppMode.NORMAL, this.open(() -> tabs.openMetropolisTab(project, ref, false), ProjectMode.NNMetropolis));
        // Only the ManyQE tab is opened with true here, and only it starts in the result explorer.
        assertEquals(AppMode.RESULT_EXPLORER,
                this.open(() -> tabs.openManyQETab(project, ref, random, true), ProjectMode.ManyQE));
        assertEquals(AppMode.NORMAL, this.open(() -> tabs.openNNPTab(nmd.getNNPProject(), NNPRunningType.Training),
                ProjectMode.NNP));
        // A null running type still opens the NNP project in its NNP mode.
        assertEquals(AppMode.NORMAL, this.open(() -> tabs.openNNPTab(nmd.getNNPProject(), null), ProjectMode.NNP));

    }
}
