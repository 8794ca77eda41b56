/*
 * Manages a grand project folder that groups an NNP project with one project per sample geometry
 * and per random geometry, all recorded in one property file. Static maps keyed by canonical
 * folders make every instance on the same folder share one NMDProjectProperty, and every child
 * folder share one Project, so edits made through any instance reach the same objects. Adding a
 * geometry registers it in the property data, seeds its project's cell, saves the cell and then
 * saves the property file.
 */
package jalvazo.project.grand.neuralmd;

import jalvazo.atoms.model.Cell;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A neural-MD grand project: a folder with its property file, the NNP project ("nnp"), and one project
 * per sample geometry ("sample_id") and per random geometry ("random_id"). Every instance on the same
 * folder shares one property and one project per folder.
 */
public class NMDProject {

    public static final String PROPERTY_FILE_NAME = "nmd.properties";

    /**
     * Keyed by canonical folder, so two spellings of one folder reach the same entry; this class
     * never removes entries.
     */
    private static final Map<File, NMDProjectProperty> PROPERTIES = new HashMap<>();

    /**
     * Shared by all grand projects; each key is the canonical grand folder joined with a child
     * name such as sample_3.
     */
    private static final Map<File, Project> PROJECTS = new HashMap<>();

    /** Whether the folder holds a grand project. */
    public static boolean isNMDProjectDirectory(File directory) {
        return directory != null && new File(directory, PROPERTY_FILE_NAME).isFile();
    }

    /** The grand project whose folder holds this project, or null. */
    public static NMDProject findGrandProject(Project project) {
        File directory = project == null ? null : project.getDirectory();
        directory = directory == null ? null : directory.getAbsoluteFile();

        // Walks upward starting from the project's own folder, so the nearest folder holding
        // nmd.properties wins; a project in g/sample_1 finds g.
        while (directory != null) {
            if (isNMDProjectDirectory(directory)) {
                // A fresh instance, but through the static maps it shares the property and the
                // projects with any other instance on the folder.
                return new NMDProject(directory);
            }

            directory = directory.getParentFile();
        }

        return null;
    }

    private final File directory;

    private final NMDProjectProperty property;

    /** Opens, or makes, the grand project in the folder. */
    public NMDProject(File directory) {
        if (directory == null) {
            throw new IllegalArgumentException("directory is null.");
        }

        File directory0;
        try {
            // The canonical path keeps equals, hashCode and the map keys in agreement across
            // spellings of one folder; the absolute path is used when resolving fails.
            directory0 = directory.getCanonicalFile();
        } catch (IOException e) {
            directory0 = directory.getAbsoluteFile();
        }

        this.directory = directory0;
        this.directory.mkdirs();

        // PROPERTIES is a plain HashMap, so the lookup and insert are done under the map's lock.
        synchronized (PROPERTIES) {
            this.property = PROPERTIES.computeIfAbsent(this.directory,
                    dir -> new NMDProjectProperty(new File(dir, PROPERTY_FILE_NAME)));
        }

        // Saving is requested only when the folder lacks the property file.
        if (!isNMDProjectDirectory(this.directory)) {
            this.saveProperty();
        }
    }

    public File getDirectory() {
        return this.directory;
    }

    public String getName() {
        return this.directory.getName();
    }

    public NMDProjectProperty getProperty() {
        return this.property;
    }

    /** Writes the property file (when changed); safe from any thread. */
    public void saveProperty() {
        this.property.save();
    }

    public Project getNNPProject() {
        Project project = this.getProject("nnp");
        // Resets the nnp folder to NNP each time it is fetched, since the Project constructor
        // gives a new folder the QuantumESPRESSO mode.
        if (project != null && project.getMode() != ProjectMode.NNP) {
            project.setMode(ProjectMode.NNP);
        }

        return project;
    }

    public Project getProject(NMDProjectSampleGeometry projectSampleGeometry) {
        // The folder name comes from the geometry id: id 3 gives sample_3 here and random_3 below.
        return projectSampleGeometry == null ? null : this.getProject("sample_" + projectSampleGeometry.getId());
    }

    public Project getProject(NMDProjectRandomGeometry projectRandomGeometry) {
        return projectRandomGeometry == null ? null : this.getProject("random_" + projectRandomGeometry.getId());
    }

    private Project getProject(String name) {
        synchronized (PROJECTS) {
            // The Project constructor makes the folder and its properties file, so fetching a
            // project writes to disk the first time.
            return PROJECTS.computeIfAbsent(new File(this.directory, name), dir -> new Project(dir));
        }
    }

    /** Adds a sample geometry whose cell is read from the XYZ file. */
    public NMDProjectSampleGeometry addSampleGeometry(File file) throws IOException {
        // An IOException from readXYZ passes through, and a null file or a cell without atoms
        // throws as well, all before anything is registered.
        Cell cell = file == null ? null : Cell.readXYZ(file);
        if (cell == null || cell.numAtoms() < 1) {
            throw new IOException("no atoms are read.");
        }

        // Registered by file name only; the atoms are kept in the new project's cell.xyz.
        NMDProjectSampleGeometry projectSampleGeometry = this.property.getData().addSampleGeometry(file.getName());
        Project project = this.getProject(projectSampleGeometry);
        if (project != null && project.getCell() != null) {
            cell.copyTo(project.getCell(), true);
            project.saveCell();
        }

        this.saveProperty();
        return projectSampleGeometry;
    }

    /** Adds a random geometry to the sample geometry; its project starts with the sample's cell. */
    public NMDProjectRandomGeometry addRandomGeometry(NMDProjectSampleGeometry projectSampleGeometry) {
        if (projectSampleGeometry == null) {
            return null;
        }

        NMDProjectRandomGeometry projectRandomGeometry = this.property.getData().addRandomGeometry(projectSampleGeometry);
        // The new project starts from the sample project's current cell, not from the original XYZ
        // file, so edits made to the sample carry over.
        Project refProject = this.getProject(projectSampleGeometry);
        Project project = this.getProject(projectRandomGeometry);
        if (refProject != null && refProject.getCell() != null && project != null && project.getCell() != null) {
            refProject.getCell().copyTo(project.getCell(), true);
            project.saveCell();
        }

        this.saveProperty();
        return projectRandomGeometry;
    }

    public void removeRandomGeometry(NMDProjectSampleGeometry projectSampleGeometry,
            NMDProjectRandomGeometry projectRandomGeometry) {
        if (projectSampleGeometry == null) {
            return;
        }

        // Only the entry is taken from the sample; the random folder stays on disk, and its
        // Project stays in PROJECTS.
        projectSampleGeometry.removeRandomGeometry(projectRandomGeometry);
        this.saveProperty();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality by canonical folder, matching the keys of the shared maps.
        return obj instanceof NMDProject && this.directory.equals(((NMDProject) obj).directory);
    }

    @Override
    public int hashCode() {
        return this.directory.hashCode();
    }
}
