/*
 * Tests the dataset viewer's panels for random geometries: adding, moving down and removing them,
 * the buttons' colours and enabled state for each geometry's progress, and generating from a
 * panel. setUp builds the grand project with a chosen number of random geometries. The first
 * lookup builds the viewer lazily, so any state set before that lookup is what it shows.
 */
package jalvazo.app.grand.neuralmd.viewer.dataset;

import static jalvazo.app.NLFXMainController.callOnFX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.app.FXTestSupport;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.project.grand.neuralmd.NMDProjectSampleGeometry;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TitledPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

class NMDFXDatasetViewerControllerTest {

    // the viewer's timer actions outlive the test
    @TempDir(cleanup = CleanupMode.NEVER)
    File dir;

    NMDProject nmd;

    NMDProjectSampleGeometry sample;

    Parent node;

    void setUp(int numRandoms) throws Exception {
        FXTestSupport.startFX();
        File xyz = new File(this.dir, "w.xyz");
        Files.writeString(xyz.toPath(), "3\n\nO 0 0 0\nH 0.96 0 0\nH -0.24 0.93 0\n");
        this.nmd = new NMDProject(new File(this.dir, "grand"));
        this.sample = this.nmd.addSampleGeometry(xyz);
        for (int i = 0; i < numRandoms; i++) {
            this.nmd.addRandomGeometry(this.sample);
        }
    }

    /**
     * Runs on the FX thread; applyCss and layout bring skins and styles up to date before
     * searching, and a null node searches the viewer's whole root.
     */
    List<Node> lookup(Node node, String selector) {
        return callOnFX(() -> {
            if (this.node == null) {
                this.node = new Scene((Parent) new NMDFXDatasetViewerController(FXTestSupport.newMainController(),
                        this.nmd).getNode()).getRoot();
            }

            this.node.applyCss();
            this.node.layout();
            return (node == null ? this.node : node).lookupAll(selector).stream().collect(Collectors.toList());
        });
    }

    void fire(Node node, String id) {
        // Fires every button with that id under node, each on the FX thread.
        this.lookup(node, "#" + id).forEach(b -> callOnFX(() -> { ((Button) b).fire(); return null; }));
    }

    boolean red(Node node, String id) {
        // String.valueOf turns a null style into "null", so an unstyled button counts as not red.
        return String.valueOf(((Button) this.lookup(node, "#" + id).get(0)).getStyle()).contains("red");
    }

    @Test
    void panelsAreAddedBroughtDownAndRemoved() throws Exception {
        this.setUp(1);
        TitledPane first = (TitledPane) this.lookup(null, ".titled-pane").get(0);

        this.lookup(null, ".button").stream().filter(b -> "+".equals(((Button) b).getText()))
                .forEach(b -> callOnFX(() -> { ((Button) b).fire(); return null; }));
        assertEquals(2, this.lookup(null, ".titled-pane").size());
        // The added geometry is saved at once: its method key appears in the grand project's
        // property file.
        assertTrue(Files.readString(new File(this.nmd.getDirectory(), NMDProject.PROPERTY_FILE_NAME).toPath())
                .contains("random." + this.sample.getRandomGeometry(1).getId() + ".method"));

        Object random0 = this.sample.getRandomGeometry(0);
        // Context menu item 2 of the first panel moves its geometry down: the geometry once at
        // index 0 sits at 1, that panel now reads #2 and the new top panel #1.
        callOnFX(() -> { first.getContextMenu().getItems().get(2).fire(); return null; });
        assertSame(random0, this.sample.getRandomGeometry(1));
        assertTrue(first.getText().endsWith("#2"));
        assertTrue(((TitledPane) this.lookup(null, ".titled-pane").get(0)).getText().endsWith("#1"));

        // The panel's remove button drops both the panel and its geometry.
        this.fire(first, "removeButton");
        assertEquals(1, this.lookup(null, ".titled-pane").size());
        assertEquals(1, this.sample.numRandomGeometries());
    }

    @Test
    void generateMakesTheGeometriesAndButtonsShowTheState() throws Exception {
        this.setUp(3);
        this.sample.getRandomGeometry(1).setGenerated(true);
        this.sample.getRandomGeometry(2).setGenerated(true);
        this.sample.getRandomGeometry(2).setPostedCalculation(true);
        List<Node> panes = this.lookup(null, ".titled-pane");

        // Geometry 0 is not generated, so its generate button is red and its QE run disabled; 1 is
        // generated, so its QE run is red; 2 is posted, so its result button is red.
        assertTrue(this.red(panes.get(0), "generateButton"));
        assertTrue(this.lookup(panes.get(0), "#qeRunButton").get(0).isDisable());
        assertFalse(this.red(panes.get(1), "generateButton"));
        assertTrue(this.red(panes.get(1), "qeRunButton"));
        assertTrue(this.red(panes.get(2), "qeResultButton"));

        this.fire(panes.get(0), "generateButton");
        // Generation runs in the background; this polls for up to 100 times 100 ms, ten seconds.
        for (int i = 0; i < 100 && !this.sample.getRandomGeometry(0).isGenerated(); i++) {
            Thread.sleep(100L);
        }

        File work = this.nmd.getProject(this.sample.getRandomGeometry(0)).getMQEProject().getWorkDirectory();
        assertEquals(10, work.list().length);
        // Gives the button's style time to catch up with the generated flag.
        Thread.sleep(200L);
        assertFalse(this.red(panes.get(0), "generateButton"));
    }
}
