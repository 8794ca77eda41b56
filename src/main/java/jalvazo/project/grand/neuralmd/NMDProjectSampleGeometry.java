/*
 * Holds one named sample geometry and the ordered list of its random-geometry batches. Callers can
 * read, remove and reorder batches, but only this package can add them. Every method touching the
 * list locks this object. write stores the batch ids as a comma list under sample.<id>.randoms and
 * lets each batch write its own keys, and read reverses this.
 */
package jalvazo.project.grand.neuralmd;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A sample geometry (a structure given by the user) with its random geometries in order.
 */
public class NMDProjectSampleGeometry {

    private final int id;

    private final String name;

    private final List<NMDProjectRandomGeometry> randomGeometries;

    protected NMDProjectSampleGeometry(int id, String name) {
        this.id = id;
        this.name = name;
        this.randomGeometries = new ArrayList<>();
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public synchronized int numRandomGeometries() {
        return this.randomGeometries.size();
    }

    public synchronized NMDProjectRandomGeometry getRandomGeometry(int index) {
        if (index < 0 || index >= this.randomGeometries.size()) {
            return null;
        }

        return this.randomGeometries.get(index);
    }

    protected synchronized void addRandomGeometry(NMDProjectRandomGeometry randomGeometry) {
        this.randomGeometries.add(randomGeometry);
    }

    /**
     * The batch class defines no equals, so this removes only that same object and not an
     * equal-looking one.
     */
    public synchronized boolean removeRandomGeometry(NMDProjectRandomGeometry randomGeometry) {
        return this.randomGeometries.remove(randomGeometry);
    }

    /** Swaps the random geometries at the two places; false when either is out of range. */
    public synchronized boolean swapRandomGeometries(int index1, int index2) {
        int size = this.randomGeometries.size();
        if (index1 < 0 || index1 >= size || index2 < 0 || index2 >= size) {
            return false;
        }

        // The inner set puts the first element at index2 and returns what was there, and the outer
        // set stores that at index1. Swapping 0 and 2 of [A,B,C] gives [C,B,A], and equal indexes
        // change nothing.
        this.randomGeometries.set(index1, this.randomGeometries.set(index2, this.randomGeometries.get(index1)));
        return true;
    }

    /** A new list holding the same random geometry objects. */
    protected synchronized NMDProjectSampleGeometry copySampleGeometry() {
        NMDProjectSampleGeometry sampleGeometry = new NMDProjectSampleGeometry(this.id, this.name);
        sampleGeometry.randomGeometries.addAll(this.randomGeometries);
        return sampleGeometry;
    }

    protected synchronized void write(Properties prop) {
        StringBuilder ids = new StringBuilder();
        for (NMDProjectRandomGeometry randomGeometry : this.randomGeometries) {
            ids.append(ids.length() > 0 ? "," : "").append(randomGeometry.getId());
            randomGeometry.write(prop);
        }

        // A null name is stored as empty, and NMDProjectData.read also reads a missing name as
        // empty.
        prop.setProperty("sample." + this.id + ".name", this.name == null ? "" : this.name);
        prop.setProperty("sample." + this.id + ".randoms", ids.toString());
    }

    protected synchronized void read(Properties prop) {
        // Appends without clearing, so read expects a fresh sample, which is what
        // NMDProjectData.read passes it.
        for (int id : NMDProjectData.parseIds(prop.getProperty("sample." + this.id + ".randoms"))) {
            NMDProjectRandomGeometry randomGeometry = new NMDProjectRandomGeometry(id);
            randomGeometry.read(prop);
            this.randomGeometries.add(randomGeometry);
        }
    }
}
