package jalvazo.app;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TabPane;

/**
 * Starts the FX toolkit once and makes main windows and structure files for the UI tests.
 */
public final class FXTestSupport {

    private FXTestSupport() {
    }

    public static void startFX() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException e) {
            // already started
        }
        Platform.setImplicitExit(false);
    }

    public static NLFXMainController newMainController() {
        return NLFXMainController.callOnFX(() -> {
            FXMLLoader loader = new FXMLLoader(NLFXMain.class.getResource("NLFXMain.fxml"));
            NLFXMainController controller = new NLFXMainController();
            loader.setController(controller);
            try {
                loader.load();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return controller;
        });
    }

    public static TabPane tabPaneOf(NLFXMainController controller) {
        return controller.getTabPane();
    }

    /** A two-atom XYZ file with a cubic lattice in a new folder under the projects folder. */
    public static File newXYZ(String name) throws IOException {
        File directory = Files.createTempDirectory(new File(System.getProperty("jalvazo.projects")).toPath(), name).toFile();
        File file = new File(directory, name + ".xyz");
        Files.writeString(file.toPath(), "2\nLattice=\"5.0 0.0 0.0 0.0 5.0 0.0 0.0 0.0 5.0\"\nSi 0.0 0.0 0.0\nO 1.5 1.5 1.5\n");
        return file;
    }
}
