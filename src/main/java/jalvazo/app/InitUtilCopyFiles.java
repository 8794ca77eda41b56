package jalvazo.app;

import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;

import java.io.File;

/**
 * InitUtil class for copying files into the projects folder.
 */
public final class InitUtilCopyFiles {

    private static final String PSEUDO_NAME = "pseudo";

    private InitUtilCopyFiles() {
    }

    /**
     * Copies the folder of pseudopotentials from the working folder when the projects folder
     * lacks it.
     */
    protected static void copyFiles() {
        String projPath = Environments.getProjectsPath();
        if (projPath == null || projPath.isEmpty()) {
            return;
        }

        File srcDir = new File(PSEUDO_NAME);
        File dstDir = new File(projPath, PSEUDO_NAME);
        if (srcDir.isDirectory() && !dstDir.exists()) {
            if (!FileTools.copyAllFiles(srcDir, dstDir, true)) {
                System.err.println("cannot copy " + srcDir.getAbsolutePath());
            }
        }
    }
}
