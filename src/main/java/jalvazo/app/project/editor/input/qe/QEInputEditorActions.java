/*
 * Keeps a process-wide set of project-folder keys, from ViewerActions.keyOf, whose QE editor shows
 * only the scf button; QEInputEditor.refresh reads it.
 */
package jalvazo.app.project.editor.input.qe;

import jalvazo.app.project.viewer.ViewerActions;
import jalvazo.project.Project;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Menus of the QE editor hidden per project folder.
 */
public final class QEInputEditorActions {

    /**
     * Concurrent so any thread may add or query; no member here removes a key.
     */
    private static final Set<String> ONLY_SCF = ConcurrentHashMap.newKeySet();

    private QEInputEditorActions() {
    }

    public static void showOnlyScfMenu(Project project) {
        String key = ViewerActions.keyOf(project);
        // A project with no folder gets no key and cannot be flagged.
        if (key != null) {
            ONLY_SCF.add(key);
        }
    }

    public static boolean isOnlyScfMenu(Project project) {
        String key = ViewerActions.keyOf(project);
        return key != null && ONLY_SCF.contains(key);
    }
}
