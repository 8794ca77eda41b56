/*
 * Keeps the ordered sample geometries of a project and hands out ids from one counter shared by
 * samples and their random geometries. New geometries come only from addSampleGeometry and
 * addRandomGeometry, which both draw from nextId. write and read move the whole tree to and from
 * flat Properties keys, with each sample writing its own random geometries. Every method that
 * touches the list or the counter locks this object.
 */
package jalvazo.project.grand.neuralmd;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The sample geometries of a grand project; ids of sample and random geometries are never reused.
 */
public class NMDProjectData {

    /**
     * Next id to hand out, shared by samples and randoms: adding two samples and then one random
     * gives ids 1, 2 and 3 and leaves 4.
     */
    private int nextId;

    private final List<NMDProjectSampleGeometry> sampleGeometries;

    protected NMDProjectData() {
        this.nextId = 1;
        this.sampleGeometries = new ArrayList<>();
    }

    /** New lists holding the same random geometry objects, so flags set through a copy are saved. */
    public synchronized NMDProjectData copyData() {
        NMDProjectData data = new NMDProjectData();
        data.nextId = this.nextId;
        for (NMDProjectSampleGeometry sampleGeometry : this.sampleGeometries) {
            data.sampleGeometries.add(sampleGeometry.copySampleGeometry());
        }

        return data;
    }

    public synchronized int numSampleGeometries() {
        return this.sampleGeometries.size();
    }

    public synchronized NMDProjectSampleGeometry getSampleGeometry(int index) {
        if (index < 0 || index >= this.sampleGeometries.size()) {
            return null;
        }

        return this.sampleGeometries.get(index);
    }

    protected synchronized NMDProjectSampleGeometry addSampleGeometry(String name) {
        NMDProjectSampleGeometry sampleGeometry = new NMDProjectSampleGeometry(this.nextId++, name);
        this.sampleGeometries.add(sampleGeometry);
        return sampleGeometry;
    }

    protected synchronized NMDProjectRandomGeometry addRandomGeometry(NMDProjectSampleGeometry sampleGeometry) {
        NMDProjectRandomGeometry randomGeometry = new NMDProjectRandomGeometry(this.nextId++);
        sampleGeometry.addRandomGeometry(randomGeometry);
        return randomGeometry;
    }

    protected synchronized void write(Properties prop) {
        StringBuilder ids = new StringBuilder();
        for (NMDProjectSampleGeometry sampleGeometry : this.sampleGeometries) {
            // Builds the "samples" value in list order, such as "1,2", with no comma before the
            // first id.
            ids.append(ids.length() > 0 ? "," : "").append(sampleGeometry.getId());
            sampleGeometry.write(prop);
        }

        prop.setProperty("nextId", Integer.toString(this.nextId));
        prop.setProperty("samples", ids.toString());
    }

    protected synchronized void read(Properties prop) {
        // Rebuilds from scratch, so a missing "samples" key leaves no samples.
        this.sampleGeometries.clear();
        for (int id : parseIds(prop.getProperty("samples"))) {
            NMDProjectSampleGeometry sampleGeometry = new NMDProjectSampleGeometry(id,
                    prop.getProperty("sample." + id + ".name", ""));
            sampleGeometry.read(prop);
            this.sampleGeometries.add(sampleGeometry);
        }

        // Takes the first parsable number under nextId, or 1 when the key is missing or
        // unreadable.
        this.nextId = parseIds(prop.getProperty("nextId")).stream().findFirst().orElse(1);
    }

    protected static List<Integer> parseIds(String text) {
        List<Integer> ids = new ArrayList<>();
        // Null gives no ids. An empty string splits into one empty token that fails parsing, so it
        // also gives none, and "3, x,5" gives 3 and 5.
        for (String token : text == null ? new String[0] : text.split(",")) {
            try {
                ids.add(Integer.parseInt(token.trim()));
            } catch (NumberFormatException e) {
                // skip a bad token
            }
        }

        return ids;
    }
}
