/*
 * Records, per project folder, which named menu entries are hidden. hideMenuOf… methods add a name
 * under the folder's key, and isMenuHidden checks it. The state is static and shared by every
 * project object on the same folder, and entries are only ever added.
 */
package jalvazo.app.project.viewer;

import jalvazo.project.Project;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Menu entries hidden per project folder, honoured by its tab (also when it is already open).
 */
public final class ViewerActions {

    /**
     * These names are the values stored by the hide methods and the ones to pass to isMenuHidden.
     */
    public static final String MODELER = "Modeler";

    public static final String DESIGNER = "Designer";

    public static final String SAVE_AS_FILE = "Save As File";

    public static final String CHANGE_CALC = "Change Calc";

    public static final String GRAND_PROJECT = "Grand Project";

    public static final String RUN = "Run";

    public static final String RESULT = "Result";

    /**
     * Maps a folder key to the set of its hidden menu names; both levels are concurrent.
     */
    private static final Map<String, Set<String>> HIDDEN_MENUS = new ConcurrentHashMap<>();

    private ViewerActions() {
    }

    /** The key of a project: its folder's absolute path, or null. */
    public static String keyOf(Project project) {
        File directory = project == null ? null : project.getDirectory();
        // getAbsolutePath does not normalise, so a/../b and b under the same working folder give
        // different keys.
        return directory == null ? null : directory.getAbsolutePath();
    }

    private static void hideMenu(Project project, String menu) {
        String key = keyOf(project);
        if (key != null) {
            // computeIfAbsent on ConcurrentHashMap creates the set at most once per key, even with
            // concurrent callers.
            HIDDEN_MENUS.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(menu);
        }
    }

    /** Whether the menu entry of that name is hidden for the project. */
    public static boolean isMenuHidden(Project project, String menu) {
        String key = keyOf(project);
        Set<String> menus = key == null ? null : HIDDEN_MENUS.get(key);
        // False for a null project, a project with no folder, or a folder with nothing hidden.
        return menus != null && menus.contains(menu);
    }

    public static void hideMenuOfModeler(Project project) {
        hideMenu(project, MODELER);
    }

    public static void hideMenuOfDesigner(Project project) {
        hideMenu(project, DESIGNER);
    }

    public static void hideMenuOfSaveAsFile(Project project) {
        hideMenu(project, SAVE_AS_FILE);
    }

    public static void hideMenuOfChangeCalc(Project project) {
        hideMenu(project, CHANGE_CALC);
    }

    public static void hideMenuOfGrandProject(Project project) {
        hideMenu(project, GRAND_PROJECT);
    }

    public static void hideMenuOfRun(Project project) {
        hideMenu(project, RUN);
    }

    public static void hideMenuOfResult(Project project) {
        hideMenu(project, RESULT);
    }
}
