/*
 * Checks that an NMD grand project keeps sample and random geometries in its property file. A flag
 * set on a copy of the property data must reach that file on save. Projects must be found from
 * geometries that are copies or rereads of the originals, giving the same Project instance and the
 * same grand project.
 */
package jalvazo.project.grand.neuralmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NMDProjectTest {

    @TempDir
    File dir;

    @Test
    void flagsSetThroughCopyAreSavedAndProjectsAreFoundByIdOnCopies() throws Exception {
        File xyz = new File(this.dir, "w.xyz");
        Files.writeString(xyz.toPath(), "3\n\nO 0 0 0\nH 0.96 0 0\nH -0.24 0.93 0\n");
        NMDProject nmd = new NMDProject(new File(this.dir, "grand"));
        NMDProjectSampleGeometry sample = nmd.addSampleGeometry(xyz);
        NMDProjectRandomGeometry random = nmd.addRandomGeometry(sample);
        // The random geometry's project starts from the sample's three atoms.
        assertEquals(3, nmd.getProject(random).getCell().numAtoms());

        NMDProjectData copy = nmd.getProperty().getData().copyData();
        // The flag is set only on the copy, yet after saveProperty the file reread below must show
        // it.
        copy.getSampleGeometry(0).getRandomGeometry(0).setUsedToTest(true);
        nmd.saveProperty();

        File file = new File(nmd.getDirectory(), NMDProject.PROPERTY_FILE_NAME);
        NMDProjectRandomGeometry read = new NMDProjectProperty(file).getData().getSampleGeometry(0).getRandomGeometry(0);
        assertTrue(read.isUsedToTest());
        assertSame(nmd.getProject(sample), nmd.getProject(copy.getSampleGeometry(0)));
        // assertSame needs the very same Project instance for a geometry read back from the file,
        // not just an equal one.
        assertSame(nmd.getProject(random), nmd.getProject(read));
        assertEquals(nmd, NMDProject.findGrandProject(nmd.getProject(read)));
    }
}
