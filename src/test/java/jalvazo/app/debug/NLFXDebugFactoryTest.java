/*
 * Checks that after the debug factory's instance is obtained, lines printed to both standard
 * output and standard error appear in its getText result.
 */
package jalvazo.app.debug;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NLFXDebugFactoryTest {

    @Test
    void capturesOutAndErr() {
        NLFXDebugFactory factory = NLFXDebugFactory.getInstance();
        System.out.println("captured out 1");
        System.err.println("captured err 2");

        String text = factory.getText();
        assertTrue(text.contains("captured out 1"));
        assertTrue(text.contains("captured err 2"));
    }
}
