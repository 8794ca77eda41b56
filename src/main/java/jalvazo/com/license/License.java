/*
 * Chooses, once per run, which concrete licensing backend to use and drives its checks in a fixed
 * order. getInstance picks a subclass from system properties and, in one mode, the host name. The
 * first call to isAvailable, isAccepted or isProMode then runs start, which asks the subclass
 * decideAvailable, then decideAccepted, then decideProMode, each only when the earlier steps
 * succeeded. On success it registers stop with Life and notifies the Licensed listeners added so
 * far.
 */
package jalvazo.com.license;

import jalvazo.com.license.craft.CraftLicense;
import jalvazo.com.license.exabyte.ExabyteLicense;
import jalvazo.com.license.flexnet.FlexNetLicense;
import jalvazo.com.life.Life;

import java.util.ArrayList;
import java.util.List;

public abstract class License {

    public static final String LICENSE_FILE_NAME = "nanolabo.lic";

    public static final String PRODUCT_NAME_NANOLABO = "nanolabo";

    public static final String PRODUCT_NAME_NANOLABO_PRO = "nanopro";

    private static final String PROP_EXABYTE_LICENSE = "exabyteLicense";

    private static final String PROP_CRAFT_LICENSE = "craftLicense";

    private static License instance = null;

    /**
     * These are native methods, so a library providing them must be loaded before any of them is
     * called, or the call throws UnsatisfiedLinkError.
     */
    public native int riLXiASUzf();

    public native int wYiujwbS2e(String code, String user, int version);

    public native int EUctBnZtLZ();

    public native int sYkN8EhGc3(String path);

    public native int gZVQzTGHBP();

    /**
     * Created lazily with no locking. The exabyte check runs first and may start the hostname
     * command through HostData; the craft property is consulted only if that check fails, and
     * FlexNetLicense is the default.
     */
    public static License getInstance() {
        if (instance == null) {
            if (checkExabyteMode()) {
                instance = new ExabyteLicense();
            } else if (checkCraftMode()) {
                instance = new CraftLicense();
            } else {
                instance = new FlexNetLicense();
            }
        }

        return instance;
    }

    /**
     * Needs both the exabyteLicense property parsing as true and a host name that starts with
     * login and ends with a fixed domain suffix; either one alone gives false.
     */
    private static boolean checkExabyteMode() {
        boolean mode = false;

        String strExabyte = System.getProperty(PROP_EXABYTE_LICENSE, null);
        if (strExabyte != null && !strExabyte.isEmpty()) {
            mode = Boolean.parseBoolean(strExabyte);
        }

        if (!mode) {
            return false;
        }

        String hostName = HostData.getInstance().getName();
        if (hostName == null || hostName.isEmpty()) {
            return false;
        }

        if (hostName.startsWith("login") && hostName.endsWith(".exabyte.io")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decided only by Boolean.parseBoolean on the craftLicense property, so any value other than
     * true, in any letter case, gives false.
     */
    private static boolean checkCraftMode() {
        boolean mode = false;

        String strCraft = System.getProperty(PROP_CRAFT_LICENSE, null);
        if (strCraft != null && !strCraft.isEmpty()) {
            mode = Boolean.parseBoolean(strCraft);
        }

        return mode;
    }

    /**
     * started makes start run only once; the other three flags hold its results for the getters.
     */
    private boolean started;

    private boolean available;

    private boolean accepted;

    private boolean proMode;

    /**
     * Listeners to notify when licensing succeeds; the list is created on the first add.
     */
    private List<Licensed> licenseds;

    protected License() {
        this.started = false;
        this.available = false;
        this.accepted = false;
        this.proMode = false;

        this.licenseds = null;
    }

    public final boolean isAvailable() {
        this.start();

        return this.available;
    }

    public final boolean isAccepted() {
        this.start();

        return this.accepted;
    }

    public final boolean isProMode() {
        this.start();

        return this.proMode;
    }

    /**
     * Listeners must be added before the first flag getter triggers start, because start notifies
     * them only once.
     */
    public final void addOnLicensed(Licensed licensed) {
        if (licensed == null) {
            return;
        }

        if (this.licenseds == null) {
            this.licenseds = new ArrayList<>();
        }

        this.licenseds.add(licensed);
    }

    public final void removeOnLicensed(Licensed licensed) {
        if (licensed == null) {
            return;
        }

        if (this.licenseds == null || this.licenseds.isEmpty()) {
            return;
        }

        this.licenseds.remove(licensed);
    }

    /**
     * Runs at most once per instance. started is set before the checks, so a getter called from
     * inside a decide method returns the default false instead of re-entering.
     */
    private void start() {
        if (this.started) {
            return;
        }

        this.started = true;

        this.available = this.decideAvailable();

        if (this.available) {
            System.out.println("[License] the license file is available.");
        } else {
            System.out.println("[License] the license file is NOT available.");
        }

        this.accepted = false;

        if (this.available) {
            this.accepted = this.decideAccepted();
        }

        if (this.accepted) {
            System.out.println("[License] the license file is accepted.");
        } else {
            System.out.println("[License] the license file is NOT accepted.");
        }

        this.proMode = false;

        if (this.available && this.accepted) {
            this.proMode = this.decideProMode();
        }

        if (this.proMode) {
            System.out.println("[License] this is NanoLabo Pro.");
        } else {
            System.out.println("[License] this is NOT NanoLabo Pro.");
        }

        // stop is hooked to Life's dead event only when the license was both available and
        // accepted.
        if (this.available && this.accepted) {
            Life.getInstance().addOnDead(() -> {
                this.stop();
            });
        }

        // Each listener receives the proMode result; null entries are skipped.
        if (this.available && this.accepted && this.licenseds != null) {
            for (Licensed licensed : this.licenseds) {
                if (licensed == null) {
                    continue;
                }

                licensed.onLicensed(this.proMode);
            }
        }
    }

    public abstract void stop();

    public abstract void update();

    protected abstract boolean decideAvailable();

    protected abstract boolean decideAccepted();

    protected abstract boolean decideProMode();

    /**
     * Type checks against the subclass chosen by getInstance; HostData.getCode uses withFlexNet to
     * pick its source for the host code.
     */
    public final boolean withFlexNet() {
        return (this instanceof FlexNetLicense);
    }

    public final boolean onExabytePlatform() {
        return (this instanceof ExabyteLicense);
    }

    public final boolean isCraftLicensing() {
        return (this instanceof CraftLicense);
    }
}
