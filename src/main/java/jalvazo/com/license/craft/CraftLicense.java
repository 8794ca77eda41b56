package jalvazo.com.license.craft;

import jalvazo.com.license.RefusingLicense;

/**
 * Stand-in for the Craft licence server: it ALWAYS refuses (see RefusingLicense).
 */
public class CraftLicense extends RefusingLicense {

    public CraftLicense() {
        super();
    }
}
