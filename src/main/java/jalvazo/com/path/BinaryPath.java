/*
 * Keeps engine paths in one properties file shared by every subclass, with each subclass touching
 * only keys under its own prefix. Each get or set finds the file through the current projects
 * folder and reloads it, so no value is cached. A set reloads the file, edits one key and stores
 * the whole file back. All access locks on the BinaryPath class, so instances with different
 * prefixes never interleave their read-modify-write steps within this JVM.
 */
package jalvazo.com.path;

import jalvazo.com.env.Environments;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * Paths of an engine kept in the properties file paths.properties of the projects folder, under
 * keys "prefix.name" (e.g. qe.path, qe.mpi). The file is read at each access, so a changed
 * projects folder is followed. Stored paths are absolute.
 */
public abstract class BinaryPath {

    private static final String FILE_NAME = "paths.properties";

    private final String prefix;

    protected BinaryPath(String prefix) {
        this.prefix = prefix;
    }

    public String getPath() {
        return this.getValue("path");
    }

    public void setPath(File file) {
        this.setFile("path", file);
    }

    public String getMPIPath() {
        return this.getValue("mpi");
    }

    public void setMPIPath(File file) {
        this.setFile("mpi", file);
    }

    protected final void setFile(String name, File file) {
        // A null file removes the key through setValue; otherwise the absolute path is stored, so
        // a relative "bin" is saved resolved against the working directory.
        this.setValue(name, file == null ? null : file.getAbsolutePath());
    }

    private static File getPropertiesFile() {
        String projPath = Environments.getProjectsPath();
        return projPath == null ? null : new File(projPath, FILE_NAME);
    }

    private static Properties load(File propFile) {
        Properties properties = new Properties();
        // A missing file or an absent projects folder gives empty properties, so lookups return
        // null instead of failing.
        if (propFile != null && propFile.isFile()) {
            try (Reader reader = new FileReader(propFile)) {
                properties.load(reader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return properties;
    }

    protected final String getValue(String name) {
        synchronized (BinaryPath.class) {
            return load(getPropertiesFile()).getProperty(this.prefix + "." + name);
        }
    }

    /**
     * A null or blank value removes the key.
     */
    protected final void setValue(String name, String value) {
        synchronized (BinaryPath.class) {
            File propFile = getPropertiesFile();
            if (propFile == null) {
                // Without a projects folder there is nowhere to store the value, so the change is
                // dropped silently.
                return;
            }

            Properties properties = load(propFile);
            if (value == null || value.trim().isEmpty()) {
                properties.remove(this.prefix + "." + name);
            } else {
                properties.setProperty(this.prefix + "." + name, value.trim());
            }

            try (Writer writer = new FileWriter(propFile)) {
                properties.store(writer, "paths of engines");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
