package jalvazo.com.license;

/**
 * Called once the licence is accepted.
 */
@FunctionalInterface
public interface Licensed {

    void onLicensed(boolean proMode);
}
