/*
 * Collects host identity values (a host name, a 12-character host code and the user name) by
 * running system commands with a timeout and parsing their output, with Java API fallbacks for
 * name and user. Results are cached in the fields of a lazily created singleton, so each value is
 * computed on first request and recomputed only while it is still missing or, for the code, fails
 * the 12-character check. The command used depends on the platform reported by Environments and on
 * License.getInstance().withFlexNet(), which selects an external program under exec.WIN or
 * exec.LINUX instead of ifconfig or ipconfig.
 */
package jalvazo.com.license;

import jalvazo.com.env.Environments;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HostData {

    /**
     * Timeout in milliseconds for each child process; a command still running after 2.5 seconds is
     * killed and its output ignored.
     */
    private static final long WAITING_TIME = 2500;

    private static HostData instance = null;

    /**
     * Created on the first call with no locking; later calls return the same object and so share
     * its cached values.
     */
    public static HostData getInstance() {
        if (instance == null) {
            instance = new HostData();
        }

        return instance;
    }

    /**
     * Cached results; each is null until its getter fills it and is kept for later calls once set.
     */
    private String name;

    private String code;

    private String user;

    private HostData() {
        this.name = null;
        this.code = null;
        this.user = null;
    }

    /**
     * On Linux the hostname command is tried first; if that leaves the name null or empty,
     * InetAddress.getLocalHost is used on any platform.
     */
    public String getName() {
        if (Environments.isLinux()) {
            if (this.name == null || this.name.isEmpty()) {
                this.createNameByHostname();
            }
        }

        if (this.name == null || this.name.isEmpty()) {
            this.createNameNormally();
        }

        return this.name;
    }

    /**
     * A lookup failure is printed and leaves the name as it was, so it may stay null.
     */
    private void createNameNormally() {
        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            if (inetAddress != null) {
                this.name = inetAddress.getHostName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.name != null) {
            this.name = this.name.trim();
        }
    }

    /**
     * Takes the first non-blank line of the hostname output, trimmed. A timeout or non-zero exit
     * returns without touching the name, while an exception sets it to null.
     */
    private void createNameByHostname() {
        BufferedReader reader = null;

        try {
            ProcessBuilder builder = new ProcessBuilder("hostname");
            Process process = builder.start();

            InputStream inpStream = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inpStream));

            // The reader is created before waiting so that finally can close it on every path,
            // including the timeout return.
            boolean isEnded = process.waitFor(WAITING_TIME, TimeUnit.MILLISECONDS);
            if (!isEnded) {
                try {
                    process.getInputStream().close();
                    process.getOutputStream().close();
                    process.getErrorStream().close();
                } catch (Exception e2) {
                }

                // destroy followed by destroyForcibly ensures the timed-out child is ended even if
                // it ignores the normal termination request.
                process.destroy();
                process.destroyForcibly();

                return;
            }

            int endCode = process.exitValue();
            if (endCode != 0) {
                return;
            }

            String line = null;
            while (true) {
                line = reader.readLine();

                if (line == null) {
                    break;
                }

                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                } else {
                    this.name = line;
                    break;
                }
            }
        } catch (Exception e) {
            this.name = null;
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (this.name != null) {
            this.name = this.name.trim();
        }
    }

    /**
     * Fills code by trying sources until hasCorrectCode accepts it. With withFlexNet the
     * advanceLCG program is run first in pattern mode, then in Host ID line mode. Otherwise macOS
     * runs ifconfig on en0 through en9 in turn and stops at the first valid code, and other
     * systems run a single ifconfig or ipconfig. The result may still be null or invalid when
     * every source fails.
     */
    public String getCode() {
        if (License.getInstance().withFlexNet()) {
            if (!this.hasCorrectCode()) {
                this.createCodeByExec("advanceLCG", false);
            }

            if (!this.hasCorrectCode()) {
                this.createCodeByExec("advanceLCG", true);
            }
        } else // NOTE: en0, en1, en2, ..., en9
            if (Environments.isMac()) {
                // Each failed interface may overwrite code, so validity is checked before every
                // further try rather than after the loop.
                for (int i = 0; i < 10; i++) {
                    if (this.hasCorrectCode()) {
                        break;
                    } else {
                        this.createCodeByIfconfig("en" + i);
                    }
                }
            } else {
                if (!this.hasCorrectCode()) {
                    this.createCodeByIfconfig(null);
                }
            }

        return this.code;
    }

    /**
     * Valid means exactly 12 characters, each a digit or an uppercase letter; e.g. A1B2C3D4E5F6
     * passes, while a1b2c3d4e5f6 or an 11-character value fails. The producers uppercase their
     * output, so lowercase hex from a command still passes.
     */
    private boolean hasCorrectCode() {
        if (this.code == null || this.code.isEmpty()) {
            return false;
        }

        int size = this.code.length();

        if (size != 12) {
            return false;
        }

        for (int i = 0; i < size; i++) {
            char c = this.code.charAt(i);
            if (!Character.isDigit(c) && !Character.isUpperCase(c)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs exec.WIN/flex/<name>.exe on Windows or exec.LINUX/flex/<name> on Linux, resolved
     * against the working directory, and returns early on other systems or when the file is
     * missing or not executable. Output is parsed in one of two modes, then trimmed and
     * uppercased.
     */
    private void createCodeByExec(String exeName, boolean oldAdvanceLCG) {
        exeName = exeName == null ? null : exeName.trim();
        if (exeName == null || exeName.isEmpty()) {
            return;
        }

        String lmhostidPath = null;

        if (Environments.isWindows()) {
            File execDir = new File("exec.WIN");
            File flexDir = new File(execDir, "flex");
            lmhostidPath = new File(flexDir, exeName + ".exe").getAbsolutePath();
        } else if (Environments.isLinux()) {
            File execDir = new File("exec.LINUX");
            File flexDir = new File(execDir, "flex");
            lmhostidPath = new File(flexDir, exeName).getAbsolutePath();
        }

        if (lmhostidPath == null || lmhostidPath.isEmpty()) {
            return;
        }

        File lmhostidFile = new File(lmhostidPath);
        try {
            // Checked first so that a missing program returns quietly instead of starting a
            // process that throws.
            if (!lmhostidFile.isFile() || !lmhostidFile.canExecute()) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        BufferedReader reader = null;

        try {
            ProcessBuilder builder = new ProcessBuilder(lmhostidPath);
            Process process = builder.start();

            InputStream inpStream = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inpStream));

            boolean isEnded = process.waitFor(WAITING_TIME, TimeUnit.MILLISECONDS);
            if (!isEnded) {
                try {
                    process.getInputStream().close();
                    process.getOutputStream().close();
                    process.getErrorStream().close();
                } catch (Exception e2) {
                }

                process.destroy();
                process.destroyForcibly();

                return;
            }

            int endCode = process.exitValue();
            if (endCode != 0) {
                return;
            }

            // Line mode: splits each line at a colon or equals sign followed by one whitespace
            // character and keeps the value whose key is Host ID, ignoring case; e.g. "Host ID:
            // abc123def456" gives value abc123def456. All lines are read, so a later Host ID line
            // replaces an earlier one.
            if (oldAdvanceLCG) {
                String line = null;
                while (true) {
                    line = reader.readLine();

                    if (line == null) {
                        break;
                    }

                    line = line.trim();

                    String key = null;
                    String value = null;

                    String[] strList = line.split("[\\s]*[:=][\\s]");
                    if (strList != null && strList.length > 1) {
                        key = strList[0];
                        key = key == null ? null : key.trim();
                        value = strList[1];
                        value = value == null ? null : value.trim();
                    }

                    if (key != null && key.equalsIgnoreCase("Host ID")) {
                        if (value != null && !value.isEmpty()) {
                            this.code = value;
                        }
                    }
                }
            } else {
                // Pattern mode: takes the first 12 word characters that follow a double quote,
                // whitespace or equals sign on each line; every line is scanned, so the last
                // matching line wins.
                Pattern pattern = Pattern.compile("(?<=[\"\\s=])\\w{12}");
                String line = null;
                while (true) {
                    line = reader.readLine();

                    if (line == null) {
                        break;
                    }

                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        this.code = matcher.group();
                    }
                }
            }
        } catch (Exception e) {
            this.code = null;
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Normalizing here lets hasCorrectCode accept lowercase output from the program.
        if (this.code != null) {
            this.code = this.code.trim();
        }

        if (this.code != null && !this.code.isEmpty()) {
            this.code = this.code.toUpperCase();
        }
    }

    /**
     * Reads a MAC-style address from ipconfig /all on Windows (name is ignored there), from
     * ifconfig for the given interface, or from ifconfig for every interface when name is null or
     * empty. Separators are stripped and letters uppercased; e.g. a1:b2:c3:d4:e5:f6 becomes
     * A1B2C3D4E5F6, which passes hasCorrectCode.
     */
    private void createCodeByIfconfig(String name) {
        BufferedReader reader = null;

        try {
            ProcessBuilder builder = null;

            if (Environments.isWindows()) {
                builder = new ProcessBuilder("ipconfig", "/all");
            } else if (name == null || name.isEmpty()) {
                builder = new ProcessBuilder("ifconfig");
            } else {
                builder = new ProcessBuilder("ifconfig", name);
            }

            Process process = builder.start();

            InputStream inpStream = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inpStream));

            boolean isEnded = process.waitFor(WAITING_TIME, TimeUnit.MILLISECONDS);
            if (!isEnded) {
                try {
                    process.getInputStream().close();
                    process.getOutputStream().close();
                    process.getErrorStream().close();
                } catch (Exception e2) {
                }

                process.destroy();
                process.destroyForcibly();

                return;
            }

            int endCode = process.exitValue();
            if (endCode != 0) {
                return;
            }

            Pattern pattern = null;
            if (Environments.isWindows()) {
                // Windows output separates the six pairs with hyphens, other systems with colons.
                pattern = Pattern.compile("\\w{2}-\\w{2}-\\w{2}-\\w{2}-\\w{2}-\\w{2}");
            } else {
                pattern = Pattern.compile("\\w{2}:\\w{2}:\\w{2}:\\w{2}:\\w{2}:\\w{2}");
            }

            String line = null;
            while (true) {
                line = reader.readLine();

                if (line == null) {
                    break;
                }

                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    String value = matcher.group();
                    this.code = value == null ? null : value.replaceAll("[-:]", "");

                    // Stops at the first line that yields a non-empty value, so the first address
                    // in the output is used.
                    if (this.code != null && !this.code.isEmpty()) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            this.code = null;
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (this.code != null) {
            this.code = this.code.trim();
        }

        if (this.code != null && !this.code.isEmpty()) {
            this.code = this.code.toUpperCase();
        }
    }

    /**
     * Same order as getName: whoami on Linux first, then the user.name system property if the user
     * is still null or empty.
     */
    public String getUser() {
        if (Environments.isLinux()) {
            if (this.user == null || this.user.isEmpty()) {
                this.createUserByWhoami();
            }
        }

        if (this.user == null || this.user.isEmpty()) {
            this.createUserNormally();
        }

        return this.user;
    }

    private void createUserNormally() {
        try {
            this.user = System.getProperty("user.name", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.user != null) {
            this.user = this.user.trim();
        }
    }

    /**
     * Takes the first non-blank trimmed line of whoami output; a timeout or non-zero exit leaves
     * user unchanged, an exception sets it to null.
     */
    private void createUserByWhoami() {
        BufferedReader reader = null;

        try {
            ProcessBuilder builder = new ProcessBuilder("whoami");
            Process process = builder.start();

            InputStream inpStream = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inpStream));

            boolean isEnded = process.waitFor(WAITING_TIME, TimeUnit.MILLISECONDS);
            if (!isEnded) {
                try {
                    process.getInputStream().close();
                    process.getOutputStream().close();
                    process.getErrorStream().close();
                } catch (Exception e2) {
                }

                process.destroy();
                process.destroyForcibly();

                return;
            }

            int endCode = process.exitValue();
            if (endCode != 0) {
                return;
            }

            String line = null;
            while (true) {
                line = reader.readLine();

                if (line == null) {
                    break;
                }

                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                } else {
                    this.user = line;
                    break;
                }
            }
        } catch (Exception e) {
            this.user = null;
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (this.user != null) {
            this.user = this.user.trim();
        }
    }
}
