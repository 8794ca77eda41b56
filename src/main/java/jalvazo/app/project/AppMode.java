/*
 * Which right-hand panel a project tab shows: the mode's editor, the atoms modeler or the result
 * explorer; isResult holds only for the explorer.
 */
package jalvazo.app.project;

public enum AppMode {
    NORMAL,
    MODELER,
    RESULT_EXPLORER;

    public boolean isResult() {
        return this == RESULT_EXPLORER;
    }
}
