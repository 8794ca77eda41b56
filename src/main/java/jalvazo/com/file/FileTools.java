package jalvazo.com.file;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;

/**
 * Deleting and copying files and folder trees. Each method returns whether it succeeded; the
 * boolean argument "verbose" prints the stack trace of a failure (false: fail quietly).
 */
public final class FileTools {

    private FileTools() {
    }

    /**
     * Deletes a file, or a folder with its tree (symbolic links are removed, not followed).
     */
    public static boolean deleteAllFiles(File file, boolean verbose) {
        if (file == null) {
            return false;
        }

        try {
            if (Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                File[] children = file.listFiles();
                boolean status = true;
                for (File child : children == null ? new File[0] : children) {
                    status = deleteAllFiles(child, verbose) && status;
                }
                if (!status) {
                    return false;
                }
            }

            Files.deleteIfExists(file.toPath());
            return true;

        } catch (Exception e) {
            if (verbose) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Copies a file to the file dstFile (replaced when there), keeping its permissions and time.
     */
    public static boolean copyFile(File srcFile, File dstFile, boolean verbose) {
        if (srcFile == null || dstFile == null) {
            return false;
        }

        try {
            Files.copy(srcFile.toPath(), dstFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            return true;

        } catch (Exception e) {
            if (verbose) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Copies a file, or a folder with its tree, to the path dst.
     */
    public static boolean copyAllFiles(File src, File dst, boolean verbose) {
        if (src == null || dst == null) {
            return false;
        }

        if (!src.isDirectory()) {
            return copyFile(src, dst, verbose);
        }

        if (!dst.isDirectory() && !dst.mkdirs()) {
            return false;
        }

        File[] children = src.listFiles();
        if (children == null) {
            return false;
        }

        boolean status = true;
        for (File child : children) {
            status = copyAllFiles(child, new File(dst, child.getName()), verbose) && status;
        }

        return status;
    }

    /**
     * Copies a file, or a folder with its tree, into the folder dstDirectory.
     */
    public static boolean copyAllFiles(File src, File dstDirectory) {
        if (src == null || dstDirectory == null || !src.exists()) {
            return false;
        }

        if (!dstDirectory.isDirectory() && !dstDirectory.mkdirs()) {
            return false;
        }

        return copyAllFiles(src, new File(dstDirectory, src.getName()), true);
    }
}
