/*
 * Checks the Python path settings dialog. Entry 0 holds the oc20 folder and command, and entry 1
 * the m3gnet folder. setProperties saves them when all are accepted, and a new dialog and
 * PythonPath.getInstance then read them back. A blank folder makes setProperties return false and
 * save nothing. Each test points the jalvazo.projects property at its own temporary folder and
 * restores the old value afterwards.
 */
package jalvazo.app.setting.python;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.app.FXTestSupport;
import jalvazo.com.path.PythonPath;

import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PyFXPathDialogTest {

    /**
     * A fresh folder from JUnit for each test, used as the projects folder so that saved settings
     * do not carry over.
     */
    @TempDir
    Path projects;

    private String oldProjects;

    @BeforeAll
    static void startToolkit() {
        FXTestSupport.startFX();
    }

    @BeforeEach
    void useFreshProjects() {
        // setProperty returns the previous value, which is kept so that restoreProjects can put it
        // back.
        this.oldProjects = System.setProperty("jalvazo.projects", this.projects.toString());
    }

    @AfterEach
    void restoreProjects() {
        System.setProperty("jalvazo.projects", this.oldProjects);
    }

    /**
     * Runs the runnable on the FX thread and waits up to 30 seconds, so a failed assertion inside
     * it is rethrown here.
     */
    private static void onFX(Runnable runnable) throws Exception {
        // the task's exception, an assertion's too, is thrown again by get
        FutureTask<Void> task = new FutureTask<>(runnable, null);
        Platform.runLater(task);
        task.get(30, TimeUnit.SECONDS);
    }

    @Test
    void okSavesFoldersAndCommandsThatANewDialogShows() throws Exception {
        String ocDir = this.projects.resolve("oc").toAbsolutePath().toString();
        String m3gDir = this.projects.resolve("m3g").toAbsolutePath().toString();
        onFX(() -> {
            PyFXPathDialog dialog = new PyFXPathDialog(null);
            dialog.pathFields[0].setText(ocDir);
            dialog.commandFields[0].setText("python");
            dialog.pathFields[1].setText(m3gDir);
            // All three fields are filled, so the settings are accepted and saved.
            assertTrue(dialog.setProperties());

            // A second dialog built after saving must show the saved values in its fields.
            PyFXPathDialog shown = new PyFXPathDialog(null);
            assertEquals(ocDir, shown.pathFields[0].getText());
            assertEquals("python", shown.commandFields[0].getText());
            assertEquals(m3gDir, shown.pathFields[1].getText());
        });
        // The saved folders are also visible through PythonPath, keyed by the names oc20 and
        // m3gnet.
        assertEquals(ocDir, PythonPath.getInstance("oc20").getPath());
        assertEquals(m3gDir, PythonPath.getInstance("m3gnet").getPath());
    }

    @Test
    void anEmptyFolderIsRefusedAndNothingSaved() throws Exception {
        onFX(() -> {
            PyFXPathDialog dialog = new PyFXPathDialog(null);
            dialog.pathFields[0].setText(this.projects.toString());
            dialog.commandFields[0].setText("python");
            // Only spaces count as an empty folder.
            dialog.pathFields[1].setText("  ");
            assertFalse(dialog.setProperties());
        });
        // The valid oc20 entry is not saved either, because a refusal saves nothing.
        assertNull(PythonPath.getInstance("oc20").getPath());
    }
}
