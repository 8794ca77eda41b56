/*
 * Pairs the grand project with one of its sample geometries, so that the viewer's random
 * geometries can reach both; instances are made only within this package.
 */
package jalvazo.app.grand.neuralmd.viewer.dataset;

import jalvazo.project.Project;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.project.grand.neuralmd.NMDProjectSampleGeometry;

/**
 * A sample geometry as the dataset viewer shows it.
 */
public class SampleGeometry {

    private final NMDProject nmdProject;

    private final NMDProjectSampleGeometry projectSampleGeometry;

    protected SampleGeometry(NMDProject nmdProject, NMDProjectSampleGeometry projectSampleGeometry) {
        this.nmdProject = nmdProject;
        this.projectSampleGeometry = projectSampleGeometry;
    }

    public NMDProject getNMDProject() {
        return this.nmdProject;
    }

    public NMDProjectSampleGeometry getProjectSampleGeometry() {
        return this.projectSampleGeometry;
    }

    public Project getProject() {
        // Null when no grand project was given; otherwise, whatever the grand project's getProject
        // returns for this sample geometry.
        return this.nmdProject == null ? null : this.nmdProject.getProject(this.projectSampleGeometry);
    }
}
