package jalvazo.com.license.exabyte;

import jalvazo.com.license.RefusingLicense;

/**
 * Stand-in for the Exabyte platform licence: it ALWAYS refuses (see RefusingLicense).
 */
public class ExabyteLicense extends RefusingLicense {

    public ExabyteLicense() {
        super();
    }
}
