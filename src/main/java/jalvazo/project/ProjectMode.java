/*
 * Modes a project can run; Project builds one SubProject for each mode.
 */
package jalvazo.project;

public enum ProjectMode {
    QuantumESPRESSO,
    LAMMPS,
    NNP,
    NNMetropolis,
    ManyQE,
    SLHMC
}
