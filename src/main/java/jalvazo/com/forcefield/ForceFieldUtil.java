/*
 * Maps each supported force-field type to a fixed file-name marker and tests candidate names
 * against it. The reax and sannp markers must begin the name, the MEAM library name must equal the
 * whole name, and every other marker must end it. Matching is plain case-sensitive string
 * comparison on whatever is passed, so a full path can still pass the suffix checks but fails the
 * prefix and exact-match ones. The two family checks combine single checks with OR, so callers can
 * accept any Tersoff variant or any EAM/MEAM variant in one call.
 */
package jalvazo.com.forcefield;

public class ForceFieldUtil {

    /**
     * Matched as a prefix, so a name such as ffield.reax.cho passes isReaxFileName but the same
     * name with a directory in front does not.
     */
    private static final String FILENAME_REAX = "ffield.reax";

    /**
     * The Tersoff markers are separate endings: "Si.tersoff.mod" ends with .tersoff.mod but not
     * with .tersoff, so only the mod check accepts it.
     */
    private static final String FILENAME_TERSOFF = ".tersoff";

    private static final String FILENAME_TERSOFF_MOD = ".tersoff.mod";

    private static final String FILENAME_TERSOFF_MODC = ".tersoff.modc";

    private static final String FILENAME_TERSOFF_ZBL = ".tersoff.zbl";

    private static final String FILENAME_EAM = ".eam";

    private static final String FILENAME_EAM_ALLOY = ".eam.alloy";

    private static final String FILENAME_EAM_FS = ".eam.fs";

    private static final String FILENAME_MEAM = ".meam";

    /**
     * Compared with equals, so any directory or extra text around it makes isMEAMLibraryName
     * return false.
     */
    private static final String FILENAME_MEAM_LIBRARY = "library.meam";

    private static final String FILENAME_NEURALMD = "ffield.sannp";

    private ForceFieldUtil() {
    }

    public static String getReaxFileName() {
        return FILENAME_REAX;
    }

    /**
     * Null and empty names return false before any string test, as in every checker in this class.
     */
    public static boolean isReaxFileName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        return name.startsWith(FILENAME_REAX);
    }

    public static String getTersoffFileName() {
        return FILENAME_TERSOFF;
    }

    public static boolean isTersoffFileName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        return name.endsWith(FILENAME_TERSOFF);
    }

    public static String getTersoffModFileName() {
        return FILENAME_TERSOFF_MOD;
    }

    public static boolean isTersoffModFileName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        return name.endsWith(FILENAME_TERSOFF_MOD);
    }

    public static String getTersoffModCFileName() {
        return FILENAME_TERSOFF_MODC;
    }

    public static boolean isTersoffModCFileName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        return name.endsWith(FILENAME_TERSOFF_MODC);
    }

    public static String getTersoffZBLFileName() {
        return FILENAME_TERSOFF_ZBL;
    }

    public static boolean isTersoffZBLFileName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        return name.endsWith(FILENAME_TERSOFF_ZBL);
    }

    /**
     * True when any of the four Tersoff endings closes the name; e.g. "C.tersoff.zbl" fails
     * isTersoffFileName but passes here through the ZBL ending.
     */
    public static boolean isTersoffFamilyFileName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        if (name.endsWith(FILENAME_TERSOFF) ||
                name.endsWith(FILENAME_TERSOFF_MOD) ||
                name.endsWith(FILENAME_TERSOFF_MODC) ||
                name.endsWith(FILENAME_TERSOFF_ZBL)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getEAMFileName() {
        return FILENAME_EAM;
    }

    /**
     * Only the bare .eam ending matches; "Cu.eam.alloy" and "Fe.eam.fs" are rejected here and need
     * their own checkers.
     */
    public static boolean isEAMFileName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        return name.endsWith(FILENAME_EAM);
    }

    public static String getEAMAlloyFileName() {
        return FILENAME_EAM_ALLOY;
    }

    public static boolean isEAMAlloyFileName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        return name.endsWith(FILENAME_EAM_ALLOY);
    }

    public static String getEAMFSFileName() {
        return FILENAME_EAM_FS;
    }

    public static boolean isEAMFSFileName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        return name.endsWith(FILENAME_EAM_FS);
    }

    public static String getMEAMFileName() {
        return FILENAME_MEAM;
    }

    public static boolean isMEAMFileName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        return name.endsWith(FILENAME_MEAM);
    }

    public static String getMEAMLibraryName() {
        return FILENAME_MEAM_LIBRARY;
    }

    public static boolean isMEAMLibraryName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        return name.equals(FILENAME_MEAM_LIBRARY);
    }

    /**
     * Accepts the three EAM endings, the .meam ending and the exact library name; "library.meam"
     * also ends with .meam, so it passes through either test.
     */
    public static boolean isEAMFamilyFileName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        if (name.endsWith(FILENAME_EAM) ||
                name.endsWith(FILENAME_EAM_ALLOY) ||
                name.endsWith(FILENAME_EAM_FS) ||
                name.endsWith(FILENAME_MEAM) ||
                name.equals(FILENAME_MEAM_LIBRARY)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getNeuralMDFileName() {
        return FILENAME_NEURALMD;
    }

    /**
     * Prefix test like isReaxFileName, so a path with directories in front of ffield.sannp fails.
     */
    public static boolean isNeuralMDFileName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        return name.startsWith(FILENAME_NEURALMD);
    }
}
