package jalvazo.com.path;

import jalvazo.com.env.Environments;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Folder and command of a python, per environment (keys python.path, python.command for the
 * default; python.ENV.path, python.ENV.command for the environment ENV).
 */
public final class PythonPath extends BinaryPath {

    private static final Map<String, PythonPath> INSTANCES = new HashMap<>();

    public static PythonPath getInstance() {
        return getInstance(null);
    }

    public static synchronized PythonPath getInstance(String env) {
        String prefix = (env == null || env.trim().isEmpty()) ? "python" : ("python." + env.trim());
        return INSTANCES.computeIfAbsent(prefix, key -> new PythonPath(key));
    }

    private PythonPath(String prefix) {
        super(prefix);
    }

    public void setPath(String path) {
        this.setFile("path", (path == null || path.trim().isEmpty()) ? null : new File(path.trim()));
    }

    /**
     * The command's name in the folder; "python3" ("python" on Windows) when none is set.
     */
    public String getCommand() {
        String command = this.getValue("command");
        if (command == null || command.isEmpty()) {
            return Environments.isWindows() ? "python" : "python3";
        }

        return command;
    }

    public void setCommand(String command) {
        this.setValue("command", command);
    }
}
