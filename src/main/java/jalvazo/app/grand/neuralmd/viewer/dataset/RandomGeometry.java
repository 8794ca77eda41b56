/*
 * Joins one project random geometry with the sample geometry it belongs to, and with its current
 * index and list size. The viewer sets index and size through setIndex after each change to the
 * list, and index changes reach the view through onIndexChanged. isRunning pulls a fresh state
 * through onRunningAsked before answering.
 */
package jalvazo.app.grand.neuralmd.viewer.dataset;

import jalvazo.project.Project;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.project.grand.neuralmd.NMDProjectRandomGeometry;

import java.util.function.Consumer;

/**
 * A random geometry as the dataset viewer shows it: its sample geometry, and its place in the list.
 */
public class RandomGeometry {

    private final SampleGeometry sampleGeometry;

    private final NMDProjectRandomGeometry projectRandomGeometry;

    /**
     * Zero-based position among the sample geometry's panels; size is the number of panels.
     */
    private int index;

    private int size;

    /**
     * The last value given to setRunning; false until then.
     */
    private boolean running;

    private Consumer<Integer> onIndexChanged;

    private Consumer<RandomGeometry> onRunningAsked;

    protected RandomGeometry(SampleGeometry sampleGeometry, NMDProjectRandomGeometry projectRandomGeometry,
            int index, int size) {
        this.sampleGeometry = sampleGeometry;
        this.projectRandomGeometry = projectRandomGeometry;
        this.index = index;
        this.size = size;
        this.running = false;
        this.onIndexChanged = null;
        this.onRunningAsked = null;
    }

    /** Called with the new index when the place in the list changes. */
    public void setOnIndexChanged(Consumer<Integer> onIndexChanged) {
        this.onIndexChanged = onIndexChanged;
    }

    /** Called by isRunning() to have setRunning(...) tell whether its project runs. */
    public void setOnRunningAsked(Consumer<RandomGeometry> onRunningAsked) {
        this.onRunningAsked = onRunningAsked;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        // Without a callback, the stored value is returned unchanged.
        if (this.onRunningAsked != null) {
            this.onRunningAsked.accept(this);
        }

        return this.running;
    }

    public Project getProject() {
        // Null when either the sample geometry or its grand project is missing.
        NMDProject nmdProject = this.sampleGeometry == null ? null : this.sampleGeometry.getNMDProject();
        return nmdProject == null ? null : nmdProject.getProject(this.projectRandomGeometry);
    }

    public NMDProjectRandomGeometry getProjectRandomGeometry() {
        return this.projectRandomGeometry;
    }

    public int getSize() {
        return this.size;
    }

    public int getIndex() {
        return this.index;
    }

    protected void setIndex(int index, int size) {
        // Only index changes are reported. Adding a panel to a list of 3 changes size from 3 to 4
        // on every panel but calls no one, while moving one from 2 to 1 calls the callback with 1.
        boolean changed = this.index != index;
        this.index = index;
        this.size = size;

        if (changed && this.onIndexChanged != null) {
            this.onIndexChanged.accept(index);
        }
    }

    public SampleGeometry getSampleGeometry() {
        return this.sampleGeometry;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RandomGeometry)) {
            return false;
        }

        RandomGeometry other = (RandomGeometry) obj;
        // Equal only for the same project object at the same index; the same project random
        // geometry at two indexes is not equal.
        return this.projectRandomGeometry == other.projectRandomGeometry && this.index == other.index;
    }

    @Override
    public int hashCode() {
        // Matches equals by using the identity hash, which agrees with the == test. The hash
        // changes with the index, so an instance held in a hash-based collection must not be moved
        // while it is stored there.
        return 31 * System.identityHashCode(this.projectRandomGeometry) + this.index;
    }
}
