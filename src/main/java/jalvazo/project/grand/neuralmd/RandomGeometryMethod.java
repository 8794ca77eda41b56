/*
 * Ways a batch of random geometries can be made from a sample.
 */
package jalvazo.project.grand.neuralmd;

public enum RandomGeometryMethod {
    ATOMIC_SHIFT,
    MD_TRAJECTORY,
    METROPOLIS
}
