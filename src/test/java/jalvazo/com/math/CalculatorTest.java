/*
 * Checks Calculator.expr on operator precedence, signs, right-associative powers and exponent
 * notation, and checks that unreadable text raises NumberFormatException.
 */
package jalvazo.com.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CalculatorTest {

    @Test
    void evaluatesWithPrecedenceSignsAndExponents() {
        assertEquals(7.0, Calculator.expr("1 + 2 * 3"), 1e-12);
        assertEquals(9.0, Calculator.expr("(1 + 2) * 3"), 1e-12);
        // Powers group from the right: 3 ^ 2 = 9 first, then 2 ^ 9 = 512.
        assertEquals(512.0, Calculator.expr("2 ^ 3 ^ 2"), 1e-12);
        // The leading minus applies after the power: -(2^2) = -4.
        assertEquals(-4.0, Calculator.expr("-2^2"), 1e-12);
        assertEquals(0.5, Calculator.expr("2^-1"), 1e-12);
        assertEquals(2.5e-3, Calculator.expr("5E-3 / 2"), 1e-15);
        // Two signs in a row cancel: -(-1) = 1.
        assertEquals(1.0, Calculator.expr("--1"), 1e-12);
    }

    @Test
    void rejectsUnreadableText() {
        // Each string, including the empty one, must throw NumberFormatException; the text is
        // passed as the failure message.
        for (String text : new String[] { "", "1 +", "(1", "1)", "2 x 3", "1e", "abc" }) {
            assertThrows(NumberFormatException.class, () -> Calculator.expr(text), text);
        }
    }
}
