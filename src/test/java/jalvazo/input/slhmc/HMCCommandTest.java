/*
 * Checks how HMCCommand parses a line into a key and its first value and prints it back, and how
 * commands sort: keys with a rank come first in rank order, then the rest by key and value.
 */
package jalvazo.input.slhmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class HMCCommandTest {

    @Test
    void linesParseToTheCanonicalKeyAndTheFirstValue() {
        HMCCommand command = new HMCCommand("  TEMPERATURE = 300 400");
        // The upper-case key is stored as temperature; only the first value is kept, so 400 is
        // dropped.
        assertEquals("temperature", command.getKey());
        assertEquals("300", command.getValue());
        // A line with a key and no value gets "?" as its value.
        assertEquals("?", new HMCCommand("restart").getValue());
        // Comma and tab also separate the key from the value.
        assertEquals("b", new HMCCommand("a,\tb").getValue());
        assertEquals("myKey 1", new HMCCommand("myKey 1").toString());
        // With width 11, the 8-letter key timeStep is followed by four spaces before the value.
        assertEquals("timeStep    0.5", new HMCCommand("timeStep 0.5").toString(11));
        // A line with no key, only "=" and spaces, is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new HMCCommand(" = "));
    }

    @Test
    void listedKeysSortByTheirRankThenUnlistedByKeyAndValue() {
        List<HMCCommand> commands = new ArrayList<>(List.of(new HMCCommand("zeta 1"), new HMCCommand("alpha 2"),
                new HMCCommand("alpha 1"), new HMCCommand("nphMethod none"), new HMCCommand("restart 1")));
        Collections.sort(commands);

        List<String> texts = new ArrayList<>();
        commands.forEach(command -> texts.add(command.toString()));
        // restart and nphMethod have ranks and come first, in that order; alpha 1, alpha 2 and
        // zeta 1 follow, by key and then value.
        assertEquals(List.of("restart 1", "nphMethod none", "alpha 1", "alpha 2", "zeta 1"), texts);
        // Any command sorts before null.
        assertEquals(-1, new HMCCommand("zeta 1").compareTo(null));
    }
}
