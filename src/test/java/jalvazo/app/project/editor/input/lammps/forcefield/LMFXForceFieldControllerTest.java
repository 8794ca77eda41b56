/*
 * Drives the LAMMPS force-field controller for a small cell of Si, O, Si. Each test fires the
 * M3GNet or OC20 radio buttons, or the D3 toggle, then reads the pair_style and pair_coeff
 * commands back from a freshly opened project, which shows that they were saved. It also changes
 * the input by typing or by rewriting the file and reloading, then checks that the controls follow
 * without rewriting the commands. All widget work runs on the FX thread through onFX, and each
 * test starts from its own temporary project folder.
 */
package jalvazo.app.project.editor.input.lammps.forcefield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.app.FXTestSupport;
import jalvazo.atoms.model.Cell;
import jalvazo.project.Project;
import jalvazo.project.lammps.LMProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LMFXForceFieldControllerTest {

    /**
     * The project created fresh for each test in openSiO; line() reopens its directory to read
     * saved commands.
     */
    private Project project;

    private LMProject lmProject;

    /**
     * The controller's root node, searched by CSS id in radio(), d3() and the combo lookup.
     */
    private Node node;

    @BeforeAll
    static void startToolkit() {
        FXTestSupport.startFX();
    }

    /**
     * Wraps the runnable in a FutureTask, queues it on the FX thread, and blocks for up to 30
     * seconds, so any failure inside it fails the calling test.
     */
    static void onFX(Runnable runnable) throws Exception {
        // the task's exception, an assertion's too, is thrown again by get
        FutureTask<Void> task = new FutureTask<>(runnable, null);
        Platform.runLater(task);
        task.get(30, TimeUnit.SECONDS);
    }

    @BeforeEach
    void openSiO() throws Exception {
        // The temporary folder is created inside the folder named by the jalvazo.projects
        // property, which is created first if it is missing.
        Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get(System.getProperty("jalvazo.projects"))), "ff");
        this.project = new Project(dir.toFile());
        Cell cell = this.project.getCell();
        cell.setLattice(new double[][] { { 5, 0, 0 }, { 0, 5, 0 }, { 0, 0, 5 } });
        cell.addAtom("Si", 0, 0, 0);
        cell.addAtom("O", 1.6, 0, 0);
        cell.addAtom("Si", 2.5, 2.5, 2.5);
        this.lmProject = this.project.getLMProject();
        // The controller is built on the FX thread with a null first argument; only its node is
        // kept.
        onFX(() -> this.node = new LMFXForceFieldController(null, this.lmProject).getNode());
    }

    private String line(String name) {
        // A new Project on the same directory reads the input from disk, so the returned value is
        // what was saved, not only what is held in memory.
        return new Project(this.project.getDirectory()).getLMProject().getInput().getCommand(name).getValue();
    }

    private void reloadWith(String pairStyle, String pairCoeff) throws Exception {
        // The input file is overwritten with a whole script, and refreshSubProject then makes the
        // project reread it, as a reload from disk would.
        Files.writeString(this.lmProject.getInput().getFile().toPath(),
                "units metal\nread_data lammps.data\n" + pairStyle + "\n" + pairCoeff + "\nrun 10\n");
        onFX(() -> this.project.refreshSubProject(this.lmProject));
    }

    private void typeIn(String pairStyle, String pairCoeff) throws Exception {
        // Setting the input text acts like a user typing both lines into the editor.
        onFX(() -> this.lmProject.getInput().setText(pairStyle + "\n" + pairCoeff));
    }

    private RadioButton radio(String id) {
        return (RadioButton) this.node.lookup("#" + id);
    }

    private ToggleButton d3() {
        return (ToggleButton) this.node.lookup("#m3gDftd3Toggle");
    }

    @Test
    void choosingM3GNetAndD3WritesAndSavesTheInput() throws Exception {
        onFX(() -> radio("m3gRadio").fire());
        assertEquals("m3gnet", line("pair_style"));
        // The elements follow the model name in order of first appearance in the cell: Si, O, Si
        // gives "Si O".
        assertEquals("* * MP-2021.2.8-EFS Si O", line("pair_coeff"));

        // Firing D3 twice switches pair_style to m3gnet/d3 and back, while pair_coeff stays the
        // same.
        onFX(() -> d3().fire());
        assertEquals("m3gnet/d3", line("pair_style"));
        onFX(() -> d3().fire());
        assertEquals("m3gnet", line("pair_style"));
        assertEquals("* * MP-2021.2.8-EFS Si O", line("pair_coeff"));
    }

    @Test
    void choosingOC20WritesItsPairStyle() throws Exception {
        onFX(() -> radio("ocRadio").fire());
        assertEquals("oc20", line("pair_style"));
        assertEquals("* * GemNet-OC Si O", line("pair_coeff"));
    }

    @Test
    void typedOrReloadedPairStyleSetsTheControlsWithoutRewriting() throws Exception {
        onFX(() -> radio("m3gRadio").fire());
        onFX(() -> new Scene((Parent) this.node).getRoot().applyCss()); // the combo gets its skin

        this.typeIn("pair_style m3gnet/d3", "pair_coeff * * M3GNet-MP-2021.2.8-PES Si O");
        assertTrue(radio("m3gRadio").isSelected());
        assertTrue(d3().isSelected());
        // The combo shows the model name taken from the typed pair_coeff, without the "* *" and
        // the element list.
        ComboBox<?> combo = (ComboBox<?>) this.node.lookup("#m3gCombo");
        assertEquals("M3GNet-MP-2021.2.8-PES", combo.getValue());
        // the button cell shows the typed name, not in the list
        onFX(() -> ((Parent) this.node).layout());
        assertEquals("M3GNet-MP-2021.2.8-PES", ((Label) combo.getButtonCell().lookup(".label")).getText());

        // Leaving M3GNet by a reload keeps the reloaded commands in the input.
        this.reloadWith("pair_style oc20", "pair_coeff * * EquiformerV2 Si O");
        assertTrue(radio("ocRadio").isSelected());
        assertFalse(d3().isSelected());
        // The in-memory input is read here to show that the controls' change of radio and toggle
        // did not overwrite the reloaded oc20 commands.
        assertEquals("oc20", this.lmProject.getInput().getCommand("pair_style").getValue());
        assertEquals("* * EquiformerV2 Si O", this.lmProject.getInput().getCommand("pair_coeff").getValue());
    }

    @Test
    void onlyM3GNetAndItsSlashStylesMatch() throws Exception {
        this.reloadWith("pair_style m3gnet", "pair_coeff * * MP-2021.2.8-EFS Si O");
        assertTrue(radio("m3gRadio").isSelected());
        assertFalse(d3().isSelected());

        // "m3gnetx" is not m3gnet or an m3gnet/ style, so neither radio is selected and the typed
        // pair_style stays as written.
        this.typeIn("pair_style m3gnetx", "pair_coeff * * MP-2021.2.8-EFS Si O");
        assertFalse(radio("m3gRadio").isSelected());
        assertFalse(radio("ocRadio").isSelected());
        assertEquals("m3gnetx", this.lmProject.getInput().getCommand("pair_style").getValue());
    }

    @Test
    void mapElementsFollowsTheOrderOfTypes() {
        // Before a cell is set, the mapping is an empty string.
        ForceFieldSetupper setupper = new OC20Setupper(null, null, new ComboBox<>(), new Button(), new Button());
        assertEquals("", setupper.mapElements());

        Cell cell = new Cell();
        cell.addAtom("O", 0, 0, 0);
        cell.addAtom("Si", 1, 0, 0);
        cell.addAtom("O", 2, 0, 0);
        setupper.setCell(cell);
        // Each distinct element is written once, with a leading space, in order of first
        // appearance: O, Si, O gives " O Si".
        assertEquals(" O Si", setupper.mapElements());
    }
}
