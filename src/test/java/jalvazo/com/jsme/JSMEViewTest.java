/*
 * Checks the JSME structure editor view on the JavaFX thread. createLoadedView starts the toolkit
 * if needed, shows a view made by the factory, and waits for the editor's load callback. onFX runs
 * any job on the FX thread and returns its result. Both are public and are reused by other tests.
 * The test sets a water molfile, reads back SMILES and molfile, and checks that clearing fires the
 * structure-modified callback.
 */
package jalvazo.com.jsme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

public class JSMEViewTest {

    /** Makes a view through the factory, shows it (the page runs only when shown) and waits until its editor has loaded. */
    public static JSMEView createLoadedView() throws Exception {
        try {
            // Platform.startup may be called only once per JVM, and a later call throws
            // IllegalStateException, which is caught so the view can still be made.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException e) {
            // already started
        }

        CountDownLatch loaded = new CountDownLatch(1);
        JSMEView view = onFX(() -> {
            // The factory's callback runs once the editor has loaded and releases the latch that
            // the calling thread waits on.
            JSMEView created = JSMEViewFactory.getInstance().createView(v -> loaded.countDown());
            Stage stage = new Stage();
            stage.setScene(new Scene(created, 640.0, 480.0));
            stage.show();
            return created;
        });
        // Waits up to 60 seconds and fails with "editor not loaded" if the callback never came.
        assertTrue(loaded.await(60, TimeUnit.SECONDS), "editor not loaded");
        return view;
    }

    /**
     * Queues the job on the FX thread and blocks for up to 30 seconds; an exception from the job
     * comes back from get wrapped in an ExecutionException.
     */
    public static <T> T onFX(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    @Test
    void molfileRoundTripSmilesAndModification() throws Exception {
        // V2000 water with an explicit O and two H atoms and two single bonds from atom 1; the
        // counts line is the fourth line.
        String water = "water\n\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.7570    0.5860    0.0000 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "   -0.7570    0.5860    0.0000 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0\n  1  3  1  0\nM  END\n";

        JSMEView view = createLoadedView();
        String[] result = onFX(() -> {
            view.setMolfile(water);
            return new String[] { view.getSmiles(), view.getMolfile() };
        });

        // The SMILES leaves the hydrogens implicit, so water reads as "O".
        assertEquals("O", result[0]);
        // The split accepts "\r\n" as well as "\n" endings; the counts line must still show 3
        // atoms and 2 bonds.
        assertEquals("  3  2", result[1].split("\r?\n")[3].substring(0, 6), "explicit hydrogens kept");

        CountDownLatch modified = new CountDownLatch(1);
        String smiles = onFX(() -> {
            // The listener is set before clear so that the change clear makes can reach it.
            view.setOnStructureModified(() -> modified.countDown());
            view.clear();
            return view.getSmiles();
        });

        assertEquals("", smiles);
        // The callback may arrive after clear returns, so the test waits up to 10 seconds for it.
        assertTrue(modified.await(10, TimeUnit.SECONDS), "no structureModified");
    }
}
