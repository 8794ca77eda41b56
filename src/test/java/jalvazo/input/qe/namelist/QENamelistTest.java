/*
 * Checks a Quantum ESPRESSO namelist and its values. setValue reads "name = value" lines and calls
 * the change listener for each one it accepts. Lookup ignores case. toString quotes string values
 * but not numbers or logicals, and ends each entry with a comma. Removing an absent value calls no
 * listener. QEValue turns texts into integers and unquoted strings.
 */
package jalvazo.input.qe.namelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class QENamelistTest {

    @Test
    void valuesAreSetFromLinesFoundIgnoringCaseAndRemoved() {
        QENamelist namelist = new QENamelist("SYSTEM");
        AtomicInteger changes = new AtomicInteger();
        namelist.setOnChanged(changes::incrementAndGet);

        // The name keeps its spelling, while the leading spaces and the trailing comma are dropped
        // from the line.
        namelist.setValue("  Ecutwfc = 30.0,");
        // A line without "=" is ignored and not counted, so four calls make three changes.
        namelist.setValue("no value here");
        namelist.setValue("occupations = smearing");
        namelist.setValue("nosym = .TRUE.");
        // ECUTWFC and ecutwfc both find the value stored as Ecutwfc.
        assertEquals("30.0", namelist.getValue("ECUTWFC").getText());
        assertEquals("Ecutwfc", namelist.getValue("ecutwfc").getName());
        assertEquals(3, changes.get());

        String text = namelist.toString();
        assertTrue(text.contains("Ecutwfc = 30.0,") && text.contains("occupations = 'smearing',")
                && text.contains("nosym = .TRUE.,"), text);

        namelist.removeValue("occupations");
        // The second removal finds nothing and does not fire the listener, so the count goes from
        // 3 to 4 only once.
        namelist.removeValue("occupations");
        assertNull(namelist.getValue("occupations"));
        assertEquals(4, changes.get());
    }

    @Test
    void integerValuesReadIntegersRealsAndLogicals() {
        assertEquals(3, new QEValue("a", " 3 ").getIntegerValue());
        // The Fortran real 2.7d0 is cut toward zero to 2; .true. gives 1 and a quoted string gives
        // 0.
        assertEquals(2, new QEValue("a", "2.7d0").getIntegerValue());
        assertEquals(1, new QEValue("a", ".true.").getIntegerValue());
        assertEquals(0, new QEValue("a", "'abc'").getIntegerValue());
        assertEquals("scf", new QEValue("a", "'scf'").getStringValue());
    }
}
