package jalvazo.app;

import jalvazo.project.Project;
import javafx.scene.control.*;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

class TmpDialogTabTest {
    @Test
    void t() throws Exception {
        FXTestSupport.startFX();
        NLFXMainController main = FXTestSupport.newMainController();
        NLFXMainController.runOnFX(() -> { javafx.stage.Stage s = new javafx.stage.Stage(); s.setScene(new javafx.scene.Scene(FXTestSupport.tabPaneOf(main).getParent() instanceof javafx.scene.Parent ? (javafx.scene.Parent) FXTestSupport.tabPaneOf(main).getParent() : null)); s.show(); });
        Project a = main.showProject(Project.openStructureFile(FXTestSupport.newXYZ("da")), true);
        Dialog<?>[] d = new Dialog<?>[1];
        NLFXMainController.runOnFX(() -> { Alert al = new Alert(Alert.AlertType.INFORMATION); al.initModality(javafx.stage.Modality.NONE); main.putDialogOntoTab(al); al.show(); d[0] = al; });
        Project b = main.showProject(Project.openStructureFile(FXTestSupport.newXYZ("db")), true);
        Window w = d[0].getDialogPane().getScene().getWindow();
        System.out.println("after b: window showing=" + NLFXMainController.callOnFX(w::isShowing) + " dialog showing=" + d[0].isShowing());
        main.showProject(a, true);
        System.out.println("after a: window showing=" + NLFXMainController.callOnFX(w::isShowing) + " dialog showing=" + d[0].isShowing());
        main.showProject(b, true);
        NLFXMainController.runOnFX(() -> d[0].close());
        main.showProject(a, true);
        System.out.println("after close+a: window showing=" + NLFXMainController.callOnFX(w::isShowing) + " dialog showing=" + d[0].isShowing());
    }
}
