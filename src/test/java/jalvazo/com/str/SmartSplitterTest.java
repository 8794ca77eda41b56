/*
 * Checks that SmartSplitter.split breaks text at any of the given delimiter characters and drops
 * the empty pieces between neighbouring delimiters.
 */
package jalvazo.com.str;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class SmartSplitterTest {

    @Test
    void splitsAtAnyDelimiterAndDropsEmptyTokens() {
        assertArrayEquals(new String[] { "a", "1.5", "b", "c" },
                SmartSplitter.split(" a = 1.5,,b\t c ", ' ', ',', '\t', '='));
        // Text made only of delimiters gives an empty array, not an array of empty strings.
        assertArrayEquals(new String[0], SmartSplitter.split(" ,, ", ' ', ','));
    }
}
