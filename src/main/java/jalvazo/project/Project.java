package jalvazo.project;

import jalvazo.atoms.model.Cell;
import jalvazo.com.env.Environments;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.SSHServerFactory;
import jalvazo.project.lammps.LMProject;
import jalvazo.project.manyqe.MQEProject;
import jalvazo.project.nnm.NNMProject;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.qe.QEProject;
import jalvazo.project.slhmc.HMCProject;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A project is a folder holding its cell (cell.xyz), its settings (project.properties: mode, server)
 * and one folder per sub-project.
 */
public class Project {

    private static final String CELL_NAME = "cell.xyz";

    private static final String PROPERTIES_NAME = "project.properties";

    private static final String OFFLINE_NAME = "offline.list";

    private static final String SUFFIX = "_project";

    private final File directory;

    private final Cell cell;

    private static final Map<ProjectMode, Function<Project, SubProject>> MAKERS = Map.of(ProjectMode.QuantumESPRESSO,
            QEProject::new, ProjectMode.LAMMPS, LMProject::new, ProjectMode.NNP, NNPProject::new, ProjectMode.NNMetropolis,
            NNMProject::new, ProjectMode.ManyQE, MQEProject::new, ProjectMode.SLHMC, HMCProject::new);

    private final Map<ProjectMode, SubProject> subProjects = new EnumMap<>(ProjectMode.class);

    /**
     * Opens a structure file: its project folder "(name without extension)_project" is made beside it
     * on first open (the file copied into it as cell.xyz), and reused afterwards.
     */
    public static Project openStructureFile(File file) throws IOException {
        if (file == null || !file.isFile()) {
            throw new IOException("no such file: " + file);
        }

        String name = file.getName();
        name = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        File directory = new File(file.getAbsoluteFile().getParentFile(), name + SUFFIX);

        if (!new File(directory, CELL_NAME).isFile()) {
            Cell cell = Cell.readXYZ(file);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("cannot make the folder " + directory);
            }
            cell.writeXYZ(new File(directory, CELL_NAME));
        }

        return new Project(directory);
    }

    /** Whether the folder is a project folder. */
    public static boolean isProjectDirectory(File directory) {
        return directory != null && new File(directory, PROPERTIES_NAME).isFile();
    }

    /** Opens (or makes) the project folder itself. */
    public Project(File directory) {
        if (directory == null) {
            throw new IllegalArgumentException("directory is null.");
        }

        this.directory = directory.getAbsoluteFile();
        this.directory.mkdirs();
        if (!isProjectDirectory(this.directory)) {
            this.setProperty("mode", ProjectMode.QuantumESPRESSO.name());
        }

        Cell cell0 = new Cell();
        File cellFile = new File(this.directory, CELL_NAME);
        try {
            cell0 = cellFile.isFile() ? Cell.readXYZ(cellFile) : cell0;
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.cell = cell0;
        this.cell.addOnChanged(() -> this.saveCell());
    }

    public File getDirectory() {
        return this.directory;
    }

    public String getName() {
        return this.directory.getName();
    }

    /** Whether the other project is the same project folder. */
    public boolean isSameProject(Project project) {
        return project != null && this.directory.toPath().normalize().equals(project.directory.toPath().normalize());
    }

    private synchronized Properties loadProperties() {
        Properties properties = new Properties();
        File file = new File(this.directory, PROPERTIES_NAME);
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                properties.load(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return properties;
    }

    private synchronized void setProperty(String key, String value) {
        Properties properties = this.loadProperties();
        if (value == null || value.isEmpty()) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }

        try (Writer writer = Files.newBufferedWriter(new File(this.directory, PROPERTIES_NAME).toPath())) {
            properties.store(writer, "project");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ProjectMode getMode() {
        try {
            return ProjectMode.valueOf(this.loadProperties().getProperty("mode", ""));
        } catch (IllegalArgumentException e) {
            return ProjectMode.QuantumESPRESSO;
        }
    }

    public void setMode(ProjectMode mode) {
        if (mode != null) {
            this.setProperty("mode", mode.name());
        }
    }

    public Cell getCell() {
        return this.cell;
    }

    public void saveCell() {
        try {
            this.cell.writeXYZ(new File(this.directory, CELL_NAME));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The sub-project of the current mode. */
    public SubProject getSubProject() {
        return this.getSubProject(this.getMode());
    }

    public synchronized SubProject getSubProject(ProjectMode mode) {
        return this.subProjects.computeIfAbsent(mode == null ? ProjectMode.QuantumESPRESSO : mode, m -> MAKERS.get(m).apply(this));
    }

    public QEProject getQEProject() {
        return (QEProject) this.getSubProject(ProjectMode.QuantumESPRESSO);
    }

    public LMProject getLMProject() {
        return (LMProject) this.getSubProject(ProjectMode.LAMMPS);
    }

    public NNPProject getNNPProject() {
        return (NNPProject) this.getSubProject(ProjectMode.NNP);
    }

    public NNMProject getNNMProject() {
        return (NNMProject) this.getSubProject(ProjectMode.NNMetropolis);
    }

    public MQEProject getMQEProject() {
        return (MQEProject) this.getSubProject(ProjectMode.ManyQE);
    }

    public HMCProject getHMCProject() {
        return (HMCProject) this.getSubProject(ProjectMode.SLHMC);
    }

    /** Reloads that sub-project from its folder into the same objects. */
    public void refreshSubProject(SubProject subProject) {
        if (subProject != null) {
            subProject.reload();
        }
    }

    /** The server chosen for running, or null for this machine. */
    public SSHServer getRemoteSSHServer() {
        String name = this.loadProperties().getProperty("server", "");
        return name.isEmpty() ? null : SSHServerFactory.getInstance().getServer(name);
    }

    /** Chooses the server for running by its name; null or "" chooses this machine. Kept in the folder. */
    public void setRemoteSSHServer(String name) {
        this.setProperty("server", name == null ? null : name.trim());
    }

    /** The project folder on the server: the server's folder, then this folder's parent's name and its own. */
    public String getDirectoryPathForRemote() {
        SSHServer server = this.getRemoteSSHServer();
        String parentName = this.directory.getAbsoluteFile().getParentFile().getName();
        return server == null || server.getRemoteDirectory() == null ? null
                : server.getRemoteDirectory() + "/" + parentName + "/" + this.getName();
    }

    /** Whether this project runs on a server, so that its files can come back once its job has ended. */
    public boolean canGoOffline() {
        return this.getRemoteSSHServer() != null;
    }

    /** Remembers this project to have its files downloaded once its remote job ends. */
    public void goOffline() {
        editOfflineList(lines -> lines.contains(this.directory.getPath()) || lines.add(this.directory.getPath()));
    }

    /** The project folders that went offline, remembered across runs. */
    public static File[] getOfflineDirectories() {
        List<File> directories = new ArrayList<>();
        editOfflineList(lines -> {
            lines.forEach(line -> directories.add(new File(line.trim())));
            return false;
        });
        return directories.toArray(new File[0]);
    }

    /** Forgets that this project went offline. */
    public void goOnline() {
        editOfflineList(lines -> lines.remove(this.directory.getPath()));
    }

    /** Reads the offline list of the projects folder, and writes it back when the editor returns true. */
    private static synchronized void editOfflineList(Predicate<List<String>> editor) {
        String path = Environments.getProjectsPath();
        File file = path == null ? null : new File(path, OFFLINE_NAME);
        try {
            List<String> lines = new ArrayList<>(file != null && file.isFile() ? Files.readAllLines(file.toPath()) : List.of());
            lines.removeIf(line -> line.trim().isEmpty());
            if (editor.test(lines) && file != null) {
                Files.write(file.toPath(), lines);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
