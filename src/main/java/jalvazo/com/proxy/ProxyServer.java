/*
 * Reads the proxy settings from the projects folder on each call and copies them into the JVM-wide
 * http and https proxyHost and proxyPort properties. Those properties affect connections opened
 * afterwards through the standard URL classes. A missing folder, an unreadable file or a blank
 * host leaves them untouched.
 */
package jalvazo.com.proxy;

import jalvazo.com.env.Environments;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

/**
 * Applies the proxy saved in proxy.properties of the projects folder (keys host, port) to the
 * JVM's http and https proxy properties. None saved, nothing is set.
 */
public final class ProxyServer {

    private static final ProxyServer INSTANCE = new ProxyServer();

    public static ProxyServer getInstance() {
        return INSTANCE;
    }

    private ProxyServer() {
    }

    public void initialize() {
        String projPath = Environments.getProjectsPath();
        File propFile = projPath == null ? null : new File(projPath, "proxy.properties");
        if (propFile == null || !propFile.isFile()) {
            return;
        }

        Properties properties = new Properties();
        try (Reader reader = new FileReader(propFile)) {
            properties.load(reader);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        String host = properties.getProperty("host", "").trim();
        String port = properties.getProperty("port", "").trim();
        // A port without a host is ignored, and a host without a port sets only the host keys, so
        // each scheme's default port applies.
        if (host.isEmpty()) {
            return;
        }

        for (String scheme : new String[] { "http", "https" }) {
            System.setProperty(scheme + ".proxyHost", host);
            if (!port.isEmpty()) {
                System.setProperty(scheme + ".proxyPort", port);
            }
        }
    }
}
