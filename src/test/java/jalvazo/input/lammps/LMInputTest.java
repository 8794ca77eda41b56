/*
 * Checks LMInput on a LAMMPS script. The last of repeated commands is found, and a value is
 * trimmed. Removing all commands of a name and adding a command both rewrite the file, with a new
 * command placed before the first run and at the end when there is no run. Values are split on
 * spaces.
 */
package jalvazo.input.lammps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LMInputTest {

    @TempDir
    File tmp;

    @Test
    void commandsAreFoundLastAddedBeforeRunRemovedAndSaved() throws Exception {
        File file = new File(this.tmp, "in.lmp");
        Files.writeString(file.toPath(), "# comment\npair_style lj/cut 5.0\n\npair_style  m3gnet/d3 \nrun 10\nrun 20\n");
        LMInput input = new LMInput(file);

        // Of the two pair_style lines, the later is found, and its value is returned without the
        // extra spaces.
        assertEquals("m3gnet/d3", input.getCommand("pair_style").getValue());
        // Names must match whole: "pair" does not find pair_style.
        assertNull(input.getCommand("pair"));

        input.removeAllCommands("pair_style");
        input.addCommand("pair_coeff * * MP-2021.2.8-EFS Si O");
        // After both changes, the file holds the new pair_coeff before the first run, and the
        // comment, blank line and both pair_style lines are gone.
        assertEquals("pair_coeff * * MP-2021.2.8-EFS Si O\nrun 10\nrun 20\n", Files.readString(file.toPath()));
        assertArrayEquals(new String[] { "*", "*", "MP-2021.2.8-EFS", "Si", "O" },
                input.getCommand("pair_coeff").getValues());

        input.removeAllCommands("run");
        input.addCommand("  thermo   10 ");
        assertEquals("10", input.getCommand("thermo").getValue());
        // With no run left, thermo goes after pair_coeff at index 1; its leading and trailing
        // spaces were dropped.
        assertEquals("thermo", input.getCommands().get(1).getName());
        // A command with no words after its name gives an empty array.
        assertEquals(0, new LMCommand("clear").getValues().length);
    }
}
