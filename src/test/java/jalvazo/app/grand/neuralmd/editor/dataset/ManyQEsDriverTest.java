/*
 * Tests which ManyQE projects the driver picks by the training and testing flags, and that
 * downloading reports false when nothing is remote. The download check covers both the driver and
 * a chain of two downloaders.
 */
package jalvazo.app.grand.neuralmd.editor.dataset;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import jalvazo.app.NLFXMainController;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.project.grand.neuralmd.NMDProjectRandomGeometry;
import jalvazo.project.grand.neuralmd.NMDProjectSampleGeometry;
import jalvazo.project.manyqe.MQEProject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManyQEsDriverTest {

    @TempDir
    File dir;

    @Test
    void listsPostedManyQEsByFlagsAndDownloadsNothingWhenNothingIsRemote() throws Exception {
        File xyz = new File(this.dir, "w.xyz");
        Files.writeString(xyz.toPath(), "3\n\nO 0 0 0\nH 0.96 0 0\nH -0.24 0.93 0\n");
        NMDProject nmd = new NMDProject(new File(this.dir, "grand"));
        NMDProjectSampleGeometry sample = nmd.addSampleGeometry(xyz);

        // 0: training, 1: testing, 2: both, 3: training but not posted
        MQEProject[] mqes = new MQEProject[4];
        NMDProjectRandomGeometry[] randoms = new NMDProjectRandomGeometry[4];
        // Trace: i=0 is posted and used to train, 1 is posted and used to test, 2 is posted and
        // used for both, and 3 is used to train but never posted, so it is never listed.
        for (int i = 0; i < 4; i++) {
            randoms[i] = nmd.addRandomGeometry(sample);
            randoms[i].setGenerated(true);
            randoms[i].setPostedCalculation(i != 3);
            randoms[i].setUsedToTrain(i != 1);
            randoms[i].setUsedToTest(i == 1 || i == 2);
            mqes[i] = nmd.getProject(randoms[i]).getMQEProject();
        }

        NLFXMainController main = new NLFXMainController();
        ManyQEsDriver driver = new ManyQEsDriver(main, nmd);
        // Training picks 0 and 2, testing picks 1 and 2, both flags pick 0, 1 and 2, and neither
        // flag gives null, not an empty array.
        assertArrayEquals(new MQEProject[] { mqes[0], mqes[2] }, driver.getManyQEs(true, false));
        assertArrayEquals(new MQEProject[] { mqes[1], mqes[2] }, driver.getManyQEs(false, true));
        assertEquals(3, driver.getManyQEs(true, true).length);
        assertNull(driver.getManyQEs(false, false));

        List<Boolean> results = new ArrayList<>();
        // This call reports once, giving the first false in results.
        driver.downloadManyQEs(true, true, results::add);

        // a chain of downloaders reports once, from its last link
        ManyQEDownloader first = new ManyQEDownloader(sample, randoms[0]);
        first.setNextDownloader(new ManyQEDownloader(sample, randoms[1]));
        // Neither geometry has anything remote, so the single report of the chain is false.
        first.download(main, nmd, results::add);
        assertEquals(List.of(false, false), results);
    }
}
