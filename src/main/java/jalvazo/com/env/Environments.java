/*
 * Static access to platform checks, folders, debug flags and temporary-file cleanup, with grouped
 * helpers reached through nested singletons built when the class loads. The OS name is read once.
 * The projects path is worked out again on every call, which may create the folder.
 * getProjectsPathRegular and TempFiles build on that method, so all of them return null or do
 * nothing when no folder can be had.
 */
package jalvazo.com.env;

import jalvazo.com.file.FileTools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Platform, folders and debug flags of the running program.
 * The projects folder is the system property jalvazo.projects, else ~/jalvazo-projects.
 */
public final class Environments {

    /**
     * The empty default keeps every is* check false when os.name is unset. ROOT lowercasing does
     * not depend on the default locale.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private static final OS OS_DATA = new OS();

    private static final MacOS MAC_OS = new MacOS();

    private static final Debug DEBUG = new Debug();

    private static final TempFiles TEMP_FILES = new TempFiles();

    private static Locale initLanguage = null;

    private Environments() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isLinux() {
        // Uses contains rather than startsWith, so any os.name that mentions linux anywhere
        // matches.
        return OS_NAME.contains("linux");
    }

    public static OS getOS() {
        return OS_DATA;
    }

    public static MacOS getMacOS() {
        return MAC_OS;
    }

    public static Debug getDebug() {
        return DEBUG;
    }

    public static TempFiles getTempFiles() {
        return TEMP_FILES;
    }

    public static int getMaxCPUs() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static boolean isDebug() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. It is
        // read again on each call.
        return Boolean.getBoolean("jalvazo.debug");
    }

    /**
     * Captures the default locale only on the first call. Later calls keep that first value even
     * if the default changes.
     */
    public static synchronized void keepInitLanguage() {
        if (initLanguage == null) {
            initLanguage = Locale.getDefault();
        }
    }

    public static String getHomePathRegular() {
        return System.getProperty("user.home");
    }

    /**
     * The projects folder, created when missing; null when it cannot be made.
     */
    public static String getProjectsPath() {
        String path = System.getProperty("jalvazo.projects");
        // A blank property counts as unset. For example, a value of "  " falls back to the folder
        // under the user's home.
        if (path == null || path.trim().isEmpty()) {
            String home = getHomePathRegular();
            if (home == null) {
                return null;
            }
            path = new File(home, "jalvazo-projects").getPath();
        }

        File dir = new File(path.trim()).getAbsoluteFile();
        // mkdirs runs only when the path is not already a folder. If a plain file has that name,
        // mkdirs fails and null is returned.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }

        return dir.getPath();
    }

    public static String getProjectsPathRegular() {
        String path = getProjectsPath();
        if (path == null) {
            return null;
        }

        try {
            // The canonical form resolves links and segments such as "..". If that fails, the
            // absolute path is returned unchanged.
            return new File(path).getCanonicalPath();
        } catch (Exception e) {
            return path;
        }
    }

    public static final class OS {

        private LinuxType linuxType = null;

        private OS() {
        }

        /**
         * The result is cached after the first call, including Other when the file cannot be read,
         * so /etc/os-release is read at most once.
         */
        public synchronized LinuxType getLinuxType() {
            if (this.linuxType != null) {
                return this.linuxType;
            }

            this.linuxType = LinuxType.Other;
            try {
                for (String line : Files.readAllLines(Path.of("/etc/os-release"))) {
                    if (line.startsWith("ID=")) {
                        // For example, the line ID="ubuntu" gives ubuntu. If several ID= lines
                        // appear, the last one decides.
                        String id = line.substring(3).replace("\"", "").trim();
                        this.linuxType = "ubuntu".equals(id) ? LinuxType.Ubuntu
                                : "debian".equals(id) ? LinuxType.Debian : LinuxType.Other;
                    }
                }
            } catch (Exception e) {
                // not readable: Other
            }

            return this.linuxType;
        }
    }

    public static final class MacOS {

        private MacOS() {
        }

        public File getApplicationSupportDirectory(String name) {
            String home = getHomePathRegular();
            if (home == null || name == null || name.isEmpty()) {
                return null;
            }

            return new File(home + "/Library/Application Support/" + name);
        }
    }

    public static final class Debug {

        private Debug() {
        }

        public boolean isDebugDialog() {
            return Boolean.getBoolean("jalvazo.debugDialog");
        }

        public boolean isDebugPane() {
            return Boolean.getBoolean("jalvazo.debugPane");
        }
    }

    public static final class TempFiles {

        private TempFiles() {
        }

        /**
         * Deletes what is inside the temporary folder .tmp of the projects folder.
         */
        public void deleteTemporaryFiles() {
            String path = getProjectsPath();
            // listFiles returns null when .tmp is missing or not a folder, which ends the call.
            File[] files = path == null ? null : new File(path, ".tmp").listFiles();
            if (files == null) {
                return;
            }

            for (File file : files) {
                // Only the entries inside .tmp are deleted, so the folder itself stays. The result
                // is dropped and verbose is false, so failures go unreported.
                FileTools.deleteAllFiles(file, false);
            }
        }
    }
}
