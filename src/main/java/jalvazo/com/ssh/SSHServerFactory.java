/*
 * Builds SSHServer objects from the settings file and keeps them by name in file order, with
 * localhost first. Each getNames or getServer call compares the file's modification time with the
 * last one seen. When they differ, it adds servers for names not yet known. Servers already built
 * are kept as they are, so edits to a known name reach it only in a later run. Names removed in
 * this run stay out even if the file lists them.
 */
package jalvazo.com.ssh;

import jalvazo.com.env.Environments;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The servers of the settings file ssh.properties in the projects folder:
 * names=a,b and per name a.host (localhost), a.port (22), a.user (this user), a.directory (jalvazo-remote under
 * the remote home), a.key (optional private key). The server localhost is always listed.
 * The file is read again when it changes.
 */
public final class SSHServerFactory {

    public static final String LOCALHOST = "localhost";

    private static final String SETTINGS_FILE = "ssh.properties";

    private static SSHServerFactory instance = null;

    public static synchronized SSHServerFactory getInstance() {
        if (instance == null) {
            instance = new SSHServerFactory();
        }

        return instance;
    }

    private final Map<String, SSHServer> servers;

    /**
     * Names dropped by removeServer; readSettings skips them so a changed file cannot bring them
     * back.
     */
    private final Set<String> removedNames;

    /**
     * Last modification time read: -1 forces the first read, and 0 stands for no file.
     */
    private long settingsTime;

    private FilenameFilter knownHeavyFileFilter;

    private FilenameFilter remittedHeavyFileFilter;

    private SSHServerFactory() {
        this.servers = new LinkedHashMap<>();
        this.removedNames = new HashSet<>();
        this.settingsTime = -1L;
        this.knownHeavyFileFilter = null;
        this.remittedHeavyFileFilter = null;
    }

    public synchronized String[] getNames() {
        this.readSettings();
        return this.servers.keySet().toArray(new String[0]);
    }

    public synchronized SSHServer getServer(String name) {
        if (name == null) {
            return null;
        }

        this.readSettings();
        return this.servers.get(name);
    }

    /** Drops the server from the list of this run. */
    public synchronized void removeServer(String name) {
        if (name == null) {
            return;
        }

        this.removedNames.add(name);
        this.servers.remove(name);
    }

    public FilenameFilter getKnownHeavyFileFilter() {
        return this.knownHeavyFileFilter;
    }

    public void setKnownHeavyFileFilter(FilenameFilter filter) {
        this.knownHeavyFileFilter = filter;
    }

    public FilenameFilter getRemittedHeavyFileFilter() {
        return this.remittedHeavyFileFilter;
    }

    public void setRemittedHeavyFileFilter(FilenameFilter filter) {
        this.remittedHeavyFileFilter = filter;
    }

    /** Adds the servers of the settings file not listed yet (the file is read when it changed). */
    private void readSettings() {
        String path = Environments.getProjectsPath();
        File file = path == null ? null : new File(path, SETTINGS_FILE);
        // With no file the time is 0, so the file appearing or disappearing later also counts as a
        // change.
        long time = file != null && file.isFile() ? file.lastModified() : 0L;
        if (time == this.settingsTime) {
            return;
        }

        this.settingsTime = time;
        Properties properties = new Properties();
        // When no file exists, the empty properties still yield localhost with default settings.
        if (time != 0L) {
            try (InputStream stream = new FileInputStream(file)) {
                properties.load(stream);
            } catch (Exception e) {
                System.err.println("cannot read " + file + ": " + e);
            }
        }

        String names = properties.getProperty("names", "");
        // localhost is put first, and commas and whitespace both separate names, so names=a, b
        // gives localhost, a, b; a repeated name is kept once by the containsKey check.
        String[] list = (LOCALHOST + "," + names).split("[,\\s]+");
        for (String name : list) {
            if (!name.isEmpty() && !this.servers.containsKey(name) && !this.removedNames.contains(name)) {
                this.servers.put(name, this.createServer(name, properties));
            }
        }
    }

    private SSHServer createServer(String name, Properties properties) {
        String home = Environments.getHomePathRegular();
        String host = properties.getProperty(name + ".host", LOCALHOST).trim();
        String user = properties.getProperty(name + ".user", System.getProperty("user.name", "")).trim();
        // The default folder lies under the local home for localhost; for any other server it is
        // relative, so ssh and scp resolve it under the remote login's home.
        String dir = properties.getProperty(name + ".directory",
                (LOCALHOST.equals(name) ? home + "/" : "") + "jalvazo-remote").trim();

        // An unparsable port is reported and 22 is kept.
        int port = 22;
        try {
            port = Integer.parseInt(properties.getProperty(name + ".port", "22").trim());
        } catch (NumberFormatException e) {
            System.err.println("bad port of the server " + name + ": " + e.getMessage());
        }

        SSHServer server = new SSHServer(name, host, port, user, dir);
        // An absent key property leaves the key file null, so ssh chooses the key itself.
        server.setKeyFile(properties.getProperty(name + ".key"));
        return server;
    }
}
