/*
 * Checks that loading the HMC sub-project's slhmc input fills missing keys with defaults and keeps
 * the values it is given. Comment lines, blank lines and a bare = are dropped. The file is then
 * rewritten in a fixed key order, with each name padded to one column.
 */
package jalvazo.project.slhmc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jalvazo.project.Project;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HMCProjectTest {

    @TempDir
    File tmp;

    @Test
    void theInputIsCorrectedWithDefaultsAndSavedSorted() throws Exception {
        Project project = new Project(this.tmp);
        File file = new File(project.getHMCProject().getDirectory(), "slhmc");
        Files.writeString(file.toPath(), "# my run\ntemperature 500\n=\n\naprioriNPH 1\n");

        project.getHMCProject().getInput();

        // The given temperature 500 and aprioriNPH 1 sit in their fixed slots among the defaults,
        // not in file order.
        assertEquals(List.of("restart      1", "initialTrain 200", "refreshTrain 1", "acceptedOnly 0",
                "nnpSteps     10", "nnpStepsAuto 1", "dftSteps     100", "trainSteps   50", "timeStep     0.25",
                "temperature  500", "aprioriNPH   1", "nphMethod    apriori", "nphBoxType   tri", "nphPressure  1.0",
                "nphPresDamp  250.0"), Files.readAllLines(file.toPath()));
    }
}
