package jalvazo.app.grand.neuralmd;

import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.run.RunningManager;

/**
 * Whether a random geometry's LAMMPS, Metropolis or many-QE calculation runs (a job started here, or one
 * still on the project's server), and whether its outputs are complete.
 */
public final class CalculationsStatus {

    private CalculationsStatus() {
    }

    private static boolean isCalculating(Project project, ProjectMode mode) {
        return project != null && RunningManager.getInstance().isRunning(project, mode);
    }

    public static boolean lammpsIsCalculating(Project project) {
        return isCalculating(project, ProjectMode.LAMMPS);
    }

    public static boolean lammpsHasCalculated(Project project) {
        return project != null && project.getLMProject().hasCalculated();
    }

    public static boolean metropolisIsCalculating(Project project) {
        return isCalculating(project, ProjectMode.NNMetropolis);
    }

    public static boolean metropolisHasCalculated(Project project) {
        return project != null && project.getNNMProject().hasCalculated();
    }

    public static boolean manyqeIsCalculating(Project project) {
        return isCalculating(project, ProjectMode.ManyQE);
    }

    public static boolean manyqeHasCalculated(Project project) {
        return project != null && project.getMQEProject().hasCalculated();
    }
}
