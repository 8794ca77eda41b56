/*
 * Drives a project tab's controller through the modeler, saving, switching calculation type,
 * running calculations and hiding menus. All tests share one main controller made once. open adds
 * a tab for a new structure file each time and returns its controller. Runs are started with
 * executable paths set, then checked by polling their output files.
 */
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
import jalvazo.com.path.LMPath;
import jalvazo.com.path.NMDPath;
import jalvazo.com.path.PythonPath;
import jalvazo.com.path.QEPath;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.lammps.LMProject;

import java.io.File;
import java.nio.file.Files;

import javafx.event.ActionEvent;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NLFXProjectControllerTest {

    /**
     * Tabs from all tests pile up in this one controller.
     */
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

    /**
     * Polls every 100 ms for up to 300 tries, thirty seconds, until the file exists and holds the
     * text; the last read throws if the file never appeared.
     */
    private static boolean waitFor(File file, String text) throws Exception {
        for (int i = 0; i < 300 && !(file.isFile() && Files.readString(file.toPath()).contains(text)); i++) {
            Thread.sleep(100L);
        }

        return Files.readString(file.toPath()).contains(text);
    }

    @Test
    void modelerApplyMovesAnAtom() throws Exception {
        NLFXProjectController controller = open("modeler");
        controller.showModeler();
        assertEquals(AppMode.MODELER, controller.getAppMode());

        // Row 1 column 1 holds atom 1's x, so after applying, that atom sits at x = 2.25.
        controller.getModelerRows().get(1)[1] = "2.25";
        assertTrue(NLFXMainController.callOnFX(controller::applyModeler));
        assertEquals(2.25, controller.getProject().getCell().getAtoms().get(1).getX(), 1.0e-9);

        controller.goBackAppMode();
        assertEquals(AppMode.NORMAL, controller.getAppMode());
    }

    @Test
    void saveAsFileWritesAnXYZThatReadsBack() throws Exception {
        NLFXProjectController controller = open("save");
        // Saved beside the project folder, in its parent.
        File file = new File(controller.getProject().getDirectory().getParentFile(), "saved.xyz");

        assertTrue(NLFXMainController.callOnFX(() -> controller.saveAsFile(file)));
        Cell cell = Cell.readXYZ(file);
        assertEquals(2, cell.numAtoms());
        // The second atom of the file from newXYZ is oxygen, and the count and element survive the
        // write and read.
        assertEquals("O", cell.getAtoms().get(1).getElement());
    }

    @Test
    void changeCalcSwitchesTheMode() throws Exception {
        NLFXProjectController controller = open("calc");
        Menu calcMenu = (Menu) controller.getMenuItem(ViewerActions.CHANGE_CALC);
        // The change-calculation menu lists the modes by enum name; firing the SLHMC item switches
        // the mode and the tab title.
        NLFXMainController.runOnFX(() -> calcMenu.getItems().stream()
                .filter(item -> ProjectMode.SLHMC.name().equals(item.getText())).findFirst().get().fire());

        assertEquals(ProjectMode.SLHMC, controller.getProject().getMode());
        assertTrue(controller.titleProperty().get().contains("SLHMC"));

        // the SLHMC editor sets values; an empty or bare '=' entry changes nothing
        TextField field = (TextField) controller.getNode().lookup(".text-field");
        // Firing an ActionEvent acts as pressing Enter in the field, one entry at a time.
        for (String entry : new String[] { "temperature = 900", "dftSteps = 5", "=", "" }) {
            NLFXMainController.runOnFX(() -> {
                field.setText(entry);
                field.fireEvent(new ActionEvent());
            });
        }
        String text = ((TextArea) controller.getNode().lookup(".text-area")).getText();
        // The text area shows each set key padded to a column before its value.
        assertTrue(text.contains("dftSteps     5") && text.contains("temperature  900"), text);

        NMDPath.getInstance().setPath(new File("exec.LINUX/neuralmd"));
        // The run writes slhmc.log in the HMC project's folder; the checks below show it used
        // temperature 900 and stopped at step 5, as set in the editor.
        controller.runCalculation();
        File log = new File(controller.getProject().getHMCProject().getDirectory(), "slhmc.log");
        assertTrue(waitFor(log, "JOB DONE."));
        String logText = Files.readString(log.toPath());
        assertTrue(logText.contains("temperature    900") && logText.contains("step      5") && !logText.contains("step      6"));
    }

    @Test
    void qeRunReachesJobDone() throws Exception {
        NLFXProjectController controller = open("run");
        controller.getProject().setMode(ProjectMode.QuantumESPRESSO);
        QEPath.getInstance().setPath(new File("exec.LINUX/qe_parallel"));
        // The result view is opened before the run so that refreshMenus below has an open view to
        // update.
        controller.showResult();
        controller.runCalculation();

        File output = new File(controller.getProject().getQEProject().getDirectory(), "espresso.out");
        assertTrue(waitFor(output, "JOB DONE"));

        // an open result view follows the files when the menus are refreshed
        controller.refreshMenus();
        assertTrue(controller.getResultExplorer().getFiles().contains(output));
    }

    @Test
    void lammpsRunWithM3GNetRunsItsBuildForTheElementsOfNow() throws Exception {
        NLFXProjectController controller = open("m3gnet");
        NLFXMainController.runOnFX(() -> controller.changeMode(ProjectMode.LAMMPS));
        // M3GNet is chosen before the carbon atom is added, so the elements are taken from the
        // cell as it stands when the run starts.
        NLFXMainController.runOnFX(() -> ((RadioButton) controller.getNode().lookup("#m3gRadio")).fire());
        controller.getProject().getCell().addAtom("C", 2.5, 2.5, 2.5);
        LMPath.getInstance().setPath(new File("exec.LINUX/lammps_parallel"));
        PythonPath.getInstance("m3gnet").setPath("/usr/bin");
        controller.runCalculation();

        LMProject lmProject = controller.getProject().getLMProject();
        // The pair_coeff line ends in the cell's elements in order: Si and O from the file, then
        // the added C.
        assertEquals("* * MP-2021.2.8-EFS Si O C", lmProject.getInput().getCommand("pair_coeff").getValue());
        // The log shows the python3 under the configured /usr/bin path.
        assertTrue(waitFor(new File(lmProject.getDirectory(), "log.lammps"), "lammps_m3gnet with /usr/bin/python3"));
    }

    @Test
    void qeMenusSetCalculationAndScfOnlyIsHonouredInAnOpenTab() throws Exception {
        NLFXProjectController controller = open("qemenu");
        NLFXMainController.runOnFX(() -> controller.changeMode(ProjectMode.QuantumESPRESSO));
        QEInputEditor editor = controller.getQEEditor();
        assertNotNull(editor);

        NLFXMainController.runOnFX(() -> editor.setCalculation("relax"));
        assertEquals("relax", editor.getCalculation());
        // setCalculation also writes the value into the CONTROL namelist of the QE input.
        assertTrue(controller.getProject().getQEProject().getNamelist("CONTROL")
                .getValue("calculation").getText().contains("relax"));

        QEInputEditorActions.showOnlyScfMenu(controller.getProject());
        controller.refreshMenus();
        for (ToggleButton button : editor.getCalculationButtons()) {
            // After showOnlyScfMenu and refreshMenus, only the scf calculation button stays
            // visible in the open editor.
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
        // Showing the already open project again, with false, makes its tab pick up the hidden run
        // and change-calculation menus, while the modeler menu stays.
        main.showProject(controller.getProject(), false);

        assertFalse(run.isVisible());
        assertFalse(controller.getMenuItem(ViewerActions.CHANGE_CALC).isVisible());
        assertTrue(controller.getMenuItem(ViewerActions.MODELER).isVisible());
    }
}
