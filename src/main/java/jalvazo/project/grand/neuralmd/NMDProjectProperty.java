/*
 * Loads a project's data from a UTF-8 properties file when the file exists. Later it writes the
 * data back only when their properties differ from the last ones read or written, which savedProp
 * holds.
 */
package jalvazo.project.grand.neuralmd;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The property file of a grand project, holding its data.
 */
public class NMDProjectProperty {

    private final File file;

    private final NMDProjectData data;

    /**
     * Stays null until a read or write succeeds, so the first save always writes.
     */
    private Properties savedProp;

    protected NMDProjectProperty(File file) {
        this.file = file;
        this.data = new NMDProjectData();
        this.savedProp = null;

        if (!this.file.isFile()) {
            return;
        }

        Properties prop = new Properties();
        try (Reader reader = Files.newBufferedReader(this.file.toPath(), StandardCharsets.UTF_8)) {
            prop.load(reader);
            this.data.read(prop);
            this.savedProp = prop;
        } catch (IOException e) {
            // When loading fails, the data stay empty and savedProp stays null.
            e.printStackTrace();
        }
    }

    public NMDProjectData getData() {
        return this.data;
    }

    /** Writes the file when the data differ from what was last read or written. */
    protected synchronized boolean save() {
        Properties prop = new Properties();
        this.data.write(prop);
        if (prop.equals(this.savedProp) && this.file.isFile()) {
            return true;
        }

        // With no folder to write into, the save fails without creating one.
        if (!this.file.getParentFile().isDirectory()) {
            return false;
        }

        try (Writer writer = Files.newBufferedWriter(this.file.toPath(), StandardCharsets.UTF_8)) {
            prop.store(writer, "grand project (neural MD)");
            this.savedProp = prop;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
