/*
 * Checks how HMCInputCorrector sets nphMethod from aprioriNPH. A given nphMethod is kept and
 * aprioriNPH is removed. A nonzero aprioriNPH gives "apriori" and is kept. A zero or absent
 * aprioriNPH gives "none".
 */
package jalvazo.input.slhmc.corrector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.slhmc.HMCInput;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HMCInputCorrectorTest {

    @TempDir
    File tmp;

    /**
     * Writes the text to a file named slhmc, corrects the input read from it, and returns its
     * namelist.
     */
    private QENamelist correct(String text) throws Exception {
        File file = new File(this.tmp, "slhmc");
        Files.writeString(file.toPath(), text);
        HMCInput input = new HMCInput(file);
        new HMCInputCorrector(input).correctInput();
        return input.getNamelist();
    }

    @Test
    void nphMethodComesFromAprioriNPHOrDropsIt() throws Exception {
        QENamelist given = this.correct("nphMethod mynph\naprioriNPH 1\n");
        assertEquals("mynph", given.getValue("nphMethod").getText());
        // Because nphMethod was given, aprioriNPH is dropped.
        assertNull(given.getValue("aprioriNPH"));

        QENamelist real = this.correct("aprioriNPH 1.0\n");
        assertEquals("apriori", real.getValue("nphMethod").getText());
        assertEquals("1.0", real.getValue("aprioriNPH").getText());

        // Zero and an absent aprioriNPH both give "none".
        assertEquals("none", this.correct("aprioriNPH 0\n").getValue("nphMethod").getText());
        assertEquals("none", this.correct("").getValue("nphMethod").getText());
    }
}
