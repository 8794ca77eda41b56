package jalvazo.app.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.app.FXTestSupport;
import jalvazo.app.NLFXMainController;
import jalvazo.app.project.editor.input.qe.QEInputEditor;
import jalvazo.app.project.editor.input.qe.QEInputEditorActions;
import jalvazo.app.project.viewer.ViewerActions;
import jalvazo.atoms.model.Cell;
import jalvazo.com.path.QEPath;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NLFXProjectControllerTest {

    private static NLFXMainController main;

    @BeforeAll
    static void startFX() {
        FXTestSupport.startFX();
        main = FXTestSupport.newMainController();
    }

    private static NLFXProjectController open(String name) throws Exception {
        Project project = main.showProject(Project.openStructureFile(FXTestSupport.newXYZ(name)), true);
        return main.getProjectController(project);
    }

    @Test
    void modelerApplyMovesAnAtom() throws Exception {
        NLFXProjectController controller = open("modeler");
        controller.showModeler();
        assertEquals(AppMode.MODELER, controller.getAppMode());

        controller.getModelerRows().get(1)[1] = "2.25";
        assertTrue(NLFXMainController.callOnFX(controller::applyModeler));
        assertEquals(2.25, controller.getProject().getCell().getAtoms().get(1).getX(), 1.0e-9);

        controller.goBackAppMode();
        assertEquals(AppMode.NORMAL, controller.getAppMode());
    }

    @Test
    void saveAsFileWritesAnXYZThatReadsBack() throws Exception {
        NLFXProjectController controller = open("save");
        File file = new File(controller.getProject().getDirectory().getParentFile(), "saved.xyz");

        assertTrue(NLFXMainController.callOnFX(() -> controller.saveAsFile(file)));
        Cell cell = Cell.readXYZ(file);
        assertEquals(2, cell.numAtoms());
        assertEquals("O", cell.getAtoms().get(1).getElement());
    }

    @Test
    void changeCalcSwitchesTheMode() throws Exception {
        NLFXProjectController controller = open("calc");
        Menu calcMenu = (Menu) controller.getMenuItem(ViewerActions.CHANGE_CALC);
        NLFXMainController.runOnFX(() -> calcMenu.getItems().stream()
                .filter(item -> ProjectMode.SLHMC.name().equals(item.getText())).findFirst().get().fire());

        assertEquals(ProjectMode.SLHMC, controller.getProject().getMode());
        assertTrue(controller.titleProperty().get().contains("SLHMC"));
    }

    @Test
    void qeRunReachesJobDone() throws Exception {
        NLFXProjectController controller = open("run");
        controller.getProject().setMode(ProjectMode.QuantumESPRESSO);
        QEPath.getInstance().setPath(new File("exec.LINUX/qe_parallel"));
        controller.runCalculation();

        File directory = controller.getProject().getQEProject().getDirectory();
        boolean done = false;
        for (int i = 0; i < 300 && !done; i++) {
            Thread.sleep(100L);
            File[] files = directory.listFiles(File::isFile);
            for (int j = 0; files != null && j < files.length; j++) {
                done = done || Files.readString(files[j].toPath()).contains("JOB DONE");
            }
        }
        assertTrue(done);

        controller.showResult();
        assertFalse(controller.getResultExplorer().getFiles().isEmpty());
    }

    @Test
    void qeMenusSetCalculationAndScfOnlyIsHonouredInAnOpenTab() throws Exception {
        NLFXProjectController controller = open("qemenu");
        NLFXMainController.runOnFX(() -> controller.changeMode(ProjectMode.QuantumESPRESSO));
        QEInputEditor editor = controller.getQEEditor();
        assertNotNull(editor);

        NLFXMainController.runOnFX(() -> editor.setCalculation("relax"));
        assertEquals("relax", editor.getCalculation());
        assertTrue(controller.getProject().getQEProject().getNamelist("CONTROL")
                .getValue("calculation").getText().contains("relax"));

        QEInputEditorActions.showOnlyScfMenu(controller.getProject());
        controller.refreshMenus();
        for (ToggleButton button : editor.getCalculationButtons()) {
            assertEquals("scf".equals(button.getText()), button.isVisible());
        }
    }

    @Test
    void hiddenMenusAreHonouredInAnOpenTab() throws Exception {
        NLFXProjectController controller = open("hidden");
        MenuItem run = controller.getMenuItem(ViewerActions.RUN);
        assertTrue(run.isVisible());

        ViewerActions.hideMenuOfRun(controller.getProject());
        ViewerActions.hideMenuOfChangeCalc(controller.getProject());
        main.showProject(controller.getProject(), false);

        assertFalse(run.isVisible());
        assertFalse(controller.getMenuItem(ViewerActions.CHANGE_CALC).isVisible());
        assertTrue(controller.getMenuItem(ViewerActions.MODELER).isVisible());
    }
}
