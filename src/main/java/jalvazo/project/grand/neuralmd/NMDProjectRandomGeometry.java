/*
 * Holds the settings of one batch of random geometries (method, count, shifting length) and flags
 * for its progress through generation, calculation and use in training or testing. The fields are
 * volatile and their accessors unsynchronized, so each single value is seen across threads but a
 * group of values is not updated together. write and read move every field under the key prefix
 * random.<id>., and these prefixes stay apart because NMDProjectData hands out each id once.
 */
package jalvazo.project.grand.neuralmd;

import java.util.Properties;

/**
 * A set of random geometries made from a sample geometry, with the state of its calculations.
 */
public class NMDProjectRandomGeometry {

    private static final int DEF_TOTAL_GEOMETRIES = 10;

    private static final double DEF_SHIFTING_LENGTH = 0.1;

    private final int id;

    private volatile boolean generated;

    private volatile boolean postedCalculation;

    private volatile boolean downloadedAllQEs;

    private volatile boolean usedToTrain;

    private volatile boolean usedToTest;

    private volatile RandomGeometryMethod method;

    private volatile int totalGeometries;

    private volatile double shiftingLength;

    protected NMDProjectRandomGeometry(int id) {
        this.id = id;
        this.generated = false;
        this.postedCalculation = false;
        this.downloadedAllQEs = false;
        // A new batch is marked for training and not for testing.
        this.usedToTrain = true;
        this.usedToTest = false;
        this.method = RandomGeometryMethod.ATOMIC_SHIFT;
        this.totalGeometries = DEF_TOTAL_GEOMETRIES;
        this.shiftingLength = DEF_SHIFTING_LENGTH;
    }

    public int getId() {
        return this.id;
    }

    public boolean isGenerated() {
        return this.generated;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    public boolean isPostedCalculation() {
        return this.postedCalculation;
    }

    public void setPostedCalculation(boolean postedCalculation) {
        this.postedCalculation = postedCalculation;
    }

    public boolean isDownloadedAllQEs() {
        return this.downloadedAllQEs;
    }

    public void setDownloadedAllQEs(boolean downloadedAllQEs) {
        this.downloadedAllQEs = downloadedAllQEs;
    }

    public boolean isUsedToTrain() {
        return this.usedToTrain;
    }

    public void setUsedToTrain(boolean usedToTrain) {
        this.usedToTrain = usedToTrain;
    }

    public boolean isUsedToTest() {
        return this.usedToTest;
    }

    public void setUsedToTest(boolean usedToTest) {
        this.usedToTest = usedToTest;
    }

    public RandomGeometryMethod getMethod() {
        return this.method;
    }

    public void setMethod(RandomGeometryMethod method) {
        this.method = method;
    }

    public int getTotalGeometries() {
        return this.totalGeometries;
    }

    public void setTotalGeometries(int totalGeometries) {
        this.totalGeometries = totalGeometries;
    }

    public double getShiftingLength() {
        return this.shiftingLength;
    }

    public void setShiftingLength(double shiftingLength) {
        this.shiftingLength = shiftingLength;
    }

    protected void write(Properties prop) {
        String key = "random." + this.id + ".";
        // A null method is written as an empty string, which read turns back into null.
        prop.setProperty(key + "method", this.method == null ? "" : this.method.name());
        prop.setProperty(key + "totalGeometries", Integer.toString(this.totalGeometries));
        prop.setProperty(key + "shiftingLength", Double.toString(this.shiftingLength));
        prop.setProperty(key + "generated", Boolean.toString(this.generated));
        prop.setProperty(key + "postedCalculation", Boolean.toString(this.postedCalculation));
        prop.setProperty(key + "downloadedAllQEs", Boolean.toString(this.downloadedAllQEs));
        prop.setProperty(key + "usedToTrain", Boolean.toString(this.usedToTrain));
        prop.setProperty(key + "usedToTest", Boolean.toString(this.usedToTest));
    }

    protected void read(Properties prop) {
        String key = "random." + this.id + ".";
        // The three settings share one try. An unknown method name makes valueOf throw, so
        // totalGeometries and shiftingLength then keep their earlier values. A bad count likewise
        // leaves shiftingLength unchanged.
        try {
            String method = prop.getProperty(key + "method", "");
            this.method = method.isEmpty() ? null : RandomGeometryMethod.valueOf(method);
            // A missing key reads as -1, not as the constructor default.
            this.totalGeometries = Integer.parseInt(prop.getProperty(key + "totalGeometries", "-1"));
            this.shiftingLength = Double.parseDouble(prop.getProperty(key + "shiftingLength", "-1"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Boolean.parseBoolean gives false for a missing key or for any text other than "true" (in
        // any case), so a batch saved without usedToTrain reads as not used to train.
        this.generated = Boolean.parseBoolean(prop.getProperty(key + "generated"));
        this.postedCalculation = Boolean.parseBoolean(prop.getProperty(key + "postedCalculation"));
        this.downloadedAllQEs = Boolean.parseBoolean(prop.getProperty(key + "downloadedAllQEs"));
        this.usedToTrain = Boolean.parseBoolean(prop.getProperty(key + "usedToTrain"));
        this.usedToTest = Boolean.parseBoolean(prop.getProperty(key + "usedToTest"));
    }
}
