/*
 * Checks how ForceFieldUtil recognises force-field files by how their names start or end,
 * including the family checks that accept several suffixes and a null name that is refused.
 */
package jalvazo.com.forcefield;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ForceFieldUtilTest {

    @Test
    void namesAreMatchedByTheirEndsOrStarts() {
        assertTrue(ForceFieldUtil.isReaxFileName("ffield.reax.CHO"));
        // "ffield.reax" placed after another prefix is refused, so a ReaxFF name must start with
        // it.
        assertFalse(ForceFieldUtil.isReaxFileName("my.ffield.reax"));
        assertTrue(ForceFieldUtil.isTersoffFamilyFileName("SiC.tersoff.zbl"));
        // ".tersoff.mod" belongs to the Tersoff family but is not a plain Tersoff file.
        assertFalse(ForceFieldUtil.isTersoffFileName("SiC.tersoff.mod"));
        assertTrue(ForceFieldUtil.isEAMFamilyFileName("library.meam"));
        assertFalse(ForceFieldUtil.isMEAMLibraryName("my.library.meam"));
        // An ".eam.alloy" name is an EAM alloy file but not a plain EAM file.
        assertTrue(ForceFieldUtil.isEAMAlloyFileName("Ni.eam.alloy") && !ForceFieldUtil.isEAMFileName("Ni.eam.alloy"));
        assertTrue(ForceFieldUtil.isNeuralMDFileName(ForceFieldUtil.getNeuralMDFileName() + ".e"));
        assertFalse(ForceFieldUtil.isNeuralMDFileName(null));
    }
}
