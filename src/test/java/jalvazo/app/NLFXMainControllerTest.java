/*
 * Tests the main controller's tab handling: opening files and grand project folders by path,
 * finding and closing project tabs, and tying a dialog to its tab. Each test builds its own main
 * controller and reads its tab pane back, and every look at JavaFX state goes through callOnFX or
 * runOnFX so it runs on the FX application thread.
 */
package jalvazo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.app.explorer.NLFXExplorer;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.Project;
import jalvazo.project.grand.neuralmd.NMDProject;

import java.io.File;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeView;
import javafx.stage.Modality;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NLFXMainControllerTest {

    @BeforeAll
    static void startFX() {
        // The toolkit must be running before any control is built; the main controller made here
        // is dropped, and each test creates a fresh one.
        FXTestSupport.startFX();
        FXTestSupport.newMainController();
    }

    @Test
    void showFileOpensATabAndSelectsItAgain() throws Exception {
        NLFXMainController main = FXTestSupport.newMainController();
        TabPane tabPane = FXTestSupport.tabPaneOf(main);
        File file = FXTestSupport.newXYZ("open");

        // a plain file is no usable projects folder: the explorer is empty and files still open
        String projects = System.setProperty("jalvazo.projects", file.getPath());
        // setProperty hands back the previous value, which the finally block restores so the plain
        // file does not stay the projects folder for later tests.
        try {
            // No expanded items means the explorer tree shows nothing for a projects folder that
            // is a file.
            assertEquals(0, NLFXMainController.callOnFX(() -> ((TreeView<?>) new NLFXExplorer(main).getNode()).getExpandedItemCount()));
            main.showFile(file.getPath());
            // Clearing the selection lets the second showFile prove that it selects the tab
            // already open instead of adding one, as the single tab below confirms.
            NLFXMainController.runOnFX(() -> tabPane.getSelectionModel().clearSelection());
            main.showFile(file.getPath());
        } finally {
            System.setProperty("jalvazo.projects", projects);
        }

        assertEquals(1, NLFXMainController.callOnFX(() -> tabPane.getTabs().size()));
        Object controller = NLFXMainController.callOnFX(() -> tabPane.getSelectionModel().getSelectedItem().getUserData());
        assertTrue(controller instanceof NLFXProjectController);
        // The opened tab carries its project controller as user data, and the structure file from
        // newXYZ reads as two atoms.
        assertEquals(2, ((NLFXProjectController) controller).getProject().getCell().numAtoms());
    }

    @Test
    void showFileOpensAGrandProjectFolderOnce() throws Exception {
        NLFXMainController main = FXTestSupport.newMainController();
        TabPane tabPane = FXTestSupport.tabPaneOf(main);
        // The grand project folder is the one holding the new structure file; saveProperty writes
        // its property file before the folder is opened by path.
        File directory = FXTestSupport.newXYZ("grand").getParentFile();
        new NMDProject(directory).saveProperty();

        main.showFile(directory.getPath());
        // A second NMDProject of the same folder adds no tab, and that tab's user data is the
        // grand project itself rather than a controller.
        main.showGrandProject(new NMDProject(directory));

        assertEquals(1, NLFXMainController.callOnFX(() -> tabPane.getTabs().size()));
        assertTrue(NLFXMainController.callOnFX(() -> tabPane.getTabs().get(0).getUserData()) instanceof NMDProject);
    }

    @Test
    void tabsAreFoundByInstanceAndClosedByFolder() throws Exception {
        NLFXMainController main = FXTestSupport.newMainController();
        TabPane tabPane = FXTestSupport.tabPaneOf(main);
        File file = FXTestSupport.newXYZ("rules");
        Project project = Project.openStructureFile(file);
        Project sameFolder = Project.openStructureFile(file);

        assertSame(project, main.showProject(project, true));
        // With true, a second instance whose folder is already open gets no tab of its own, and
        // the open tab's project comes back.
        assertSame(project, main.showProject(sameFolder, true), "the open tab's project is returned");
        NLFXProjectController controller = main.getProjectController(project);
        assertNotNull(controller);
        assertSame(project, controller.getProject());
        assertNull(main.getProjectController(sameFolder), "only the very instance is found");

        // With false, the second instance gets its own tab and is itself returned.
        assertSame(sameFolder, main.showProject(sameFolder, false));
        assertEquals(2, NLFXMainController.callOnFX(() -> tabPane.getTabs().size()));

        assertTrue(main.hideProject(sameFolder));
        assertTrue(main.hideProject(project));
        // hideProject reports whether it closed a tab, so once both are closed a further call
        // gives false.
        assertFalse(main.hideProject(project));
        assertEquals(0, NLFXMainController.callOnFX(() -> tabPane.getTabs().size()));
    }

    @Test
    void aDialogFollowsItsTab() throws Exception {
        NLFXMainController main = FXTestSupport.newMainController();
        Project first = main.showProject(Project.openStructureFile(FXTestSupport.newXYZ("first")), true);
        Alert alert = NLFXMainController.callOnFX(() -> {
            Alert dialog = new Alert(AlertType.INFORMATION);
            dialog.initModality(Modality.NONE);
            // The first project's tab is selected at this point, so the dialog belongs to it;
            // Modality.NONE keeps the main window usable while it shows.
            main.putDialogOntoTab(dialog);
            dialog.show();
            return dialog;
        });

        Project second = main.showProject(Project.openStructureFile(FXTestSupport.newXYZ("second")), true);
        assertFalse(NLFXMainController.callOnFX(alert::isShowing));
        main.showProject(first, true);
        // Selecting another tab hid the dialog, and coming back to its tab shows it again.
        assertTrue(NLFXMainController.callOnFX(alert::isShowing));

        NLFXMainController.runOnFX(alert::close);
        main.showProject(second, true);
        main.showProject(first, true);
        assertFalse(NLFXMainController.callOnFX(alert::isShowing), "a closed dialog is forgotten");
    }
}
