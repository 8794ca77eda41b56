/*
 * Single-method callback taking a boolean, usable as a lambda.
 */
package jalvazo.app.project.editor.result;

@FunctionalInterface
public interface AllFilesDownloaded {

    void onAllFilesDownloaded(boolean downloaded);
}
