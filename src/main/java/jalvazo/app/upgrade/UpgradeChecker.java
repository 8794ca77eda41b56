/*
 * Checks once, on a daemon thread, whether a newer version exists. It reads the first line of the
 * text at the URL in the system property jalvazo.upgradeURL and compares it with VERSION as dotted
 * numbers. If the remote value is strictly greater, it shows an information alert on the FX
 * thread. A missing property or any read failure ends the check silently, apart from a logged
 * stack trace.
 */
package jalvazo.app.upgrade;

import jalvazo.app.NLFXMain;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLConnection;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

/**
 * Reads the newest version (first line) from the address in the system property
 * jalvazo.upgradeURL and tells the user when it is newer than this program. No address, no check.
 */
public final class UpgradeChecker {

    private static final String VERSION = "2.7";

    private static final String PROP_URL = "jalvazo.upgradeURL";

    /**
     * In milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 10000;

    private static final UpgradeChecker INSTANCE = new UpgradeChecker();

    public static UpgradeChecker getInstance() {
        return INSTANCE;
    }

    private UpgradeChecker() {
    }

    public void checkToUpgrade() {
        String url = System.getProperty(PROP_URL);
        // An unset or blank property starts no thread.
        if (url == null || url.trim().isEmpty()) {
            return;
        }

        Thread thread = new Thread(() -> {
            String newest = readVersion(url.trim());
            // Equal or older versions show nothing; only a strictly greater remote version alerts.
            if (newest == null || compareVersions(newest, VERSION) <= 0) {
                return;
            }

            // The alert is built on the FX thread because this code runs on the background thread.
            Platform.runLater(() -> {
                Alert alert = new Alert(AlertType.INFORMATION);
                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);
                alert.setHeaderText("A new version " + newest + " is available (this is " + VERSION + ").");
                alert.show();
            });
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static String readVersion(String url) {
        try {
            // A malformed URL or unsupported scheme throws here and is turned into null below.
            URLConnection connection = new URI(url).toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Uses the platform default charset; only the first line is read.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line = reader.readLine();
                return line == null || line.trim().isEmpty() ? null : line.trim();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Compares dotted versions part by part as numbers; an unreadable part counts as 0.
     */
    private static int compareVersions(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        // The shorter version is padded with 0s, so 2.7 equals 2.7.0, and 2.10 is newer than 2.7
        // because 10 > 7. Unreadable parts count as 0, so 2.7b compares as 2.0 and is older than
        // 2.7.
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int comp = Long.compare(toNumber(parts1, i), toNumber(parts2, i));
            if (comp != 0) {
                return comp;
            }
        }

        return 0;
    }

    private static long toNumber(String[] parts, int i) {
        try {
            // Parts are trimmed before parsing; an index past the end gives 0.
            return i < parts.length ? Long.parseLong(parts[i].trim()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
