/*
 * A callback with no arguments, run when a structure has been modified.
 */
package jalvazo.com.jsme;

@FunctionalInterface
public interface StructureModified {

    void onStructureModified();
}
