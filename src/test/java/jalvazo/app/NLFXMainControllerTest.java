package jalvazo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.Project;

import java.io.File;

import javafx.scene.control.TabPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NLFXMainControllerTest {

    @BeforeAll
    static void startFX() {
        FXTestSupport.startFX();
        FXTestSupport.newMainController();
    }

    @Test
    void showFileOpensATabAndSelectsItAgain() throws Exception {
        NLFXMainController main = FXTestSupport.newMainController();
        TabPane tabPane = FXTestSupport.tabPaneOf(main);
        File file = FXTestSupport.newXYZ("open");

        main.showFile(file.getPath());
        NLFXMainController.runOnFX(() -> tabPane.getSelectionModel().clearSelection());
        main.showFile(file.getPath());

        assertEquals(1, NLFXMainController.callOnFX(() -> tabPane.getTabs().size()));
        Object controller = NLFXMainController.callOnFX(() -> tabPane.getSelectionModel().getSelectedItem().getUserData());
        assertTrue(controller instanceof NLFXProjectController);
        assertEquals(2, ((NLFXProjectController) controller).getProject().getCell().numAtoms());
    }

    @Test
    void tabsAreFoundByInstanceAndClosedByFolder() throws Exception {
        NLFXMainController main = FXTestSupport.newMainController();
        TabPane tabPane = FXTestSupport.tabPaneOf(main);
        File file = FXTestSupport.newXYZ("rules");
        Project project = Project.openStructureFile(file);
        Project sameFolder = Project.openStructureFile(file);

        assertSame(project, main.showProject(project, true));
        assertSame(project, main.showProject(sameFolder, true), "the open tab's project is returned");
        NLFXProjectController controller = main.getProjectController(project);
        assertNotNull(controller);
        assertSame(project, controller.getProject());
        assertNull(main.getProjectController(sameFolder), "only the very instance is found");

        assertSame(sameFolder, main.showProject(sameFolder, false));
        assertEquals(2, NLFXMainController.callOnFX(() -> tabPane.getTabs().size()));

        assertTrue(main.hideProject(sameFolder));
        assertTrue(main.hideProject(project));
        assertFalse(main.hideProject(project));
        assertEquals(0, NLFXMainController.callOnFX(() -> tabPane.getTabs().size()));
    }
}
