/*
 * Checks the licence check and the host code. The first test makes sure a licence file exists,
 * creating a placeholder and removing it afterwards if needed, then expects the licence to be
 * available but not accepted and not in pro mode. The second test works out, from Linux's
 * /sys/class/net, the MAC address that HostData should report.
 */
package jalvazo.com.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LicenseTest {

    @Test
    void licenceFileIsAvailableButAlwaysRefused() throws Exception {
        File licFile = new File("license", License.LICENSE_FILE_NAME);
        // own is true only when the test creates the file, so the finally block deletes only what
        // the test itself made.
        boolean own = !licFile.exists();
        if (own) {
            licFile.getParentFile().mkdirs();
            Files.writeString(licFile.toPath(), "not a licence\n");
        }

        try {
            License license = License.getInstance();
            assertTrue(license.withFlexNet());
            assertTrue(license.isAvailable());
            assertFalse(license.isAccepted());
            assertFalse(license.isProMode());
        } finally {
            if (own) {
                licFile.delete();
                licFile.getParentFile().delete();
            }
        }
    }

    @Test
    void hostCodeIsTheFirstNetworkCardsAddress() throws Exception {
        String expected = null;
        // Each entry under /sys/class/net is a network card with an "address" file; the names are
        // sorted so that the first card is well defined.
        File[] cards = new File("/sys/class/net").listFiles();
        Arrays.sort(cards);
        for (File card : cards) {
            String mac = Files.readString(new File(card, "address").toPath()).trim().replace(":", "").toUpperCase();
            // The expected code is the first card, in name order, that is not "lo" and whose
            // address is 12 hex digits and not all zeros, with colons removed and in upper case.
            if (expected == null && !card.getName().equals("lo") && mac.matches("[0-9A-F]{12}") && !mac.matches("0+")) {
                expected = mac;
            }
        }

        String code = HostData.getInstance().getCode();
        assertTrue(code.matches("[0-9A-Z]{12}"), code);
        assertEquals(expected, code);
    }
}
