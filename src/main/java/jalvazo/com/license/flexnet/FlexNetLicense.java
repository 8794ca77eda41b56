package jalvazo.com.license.flexnet;

import jalvazo.com.license.RefusingLicense;

/**
 * Stand-in for the FlexNet licence server: it ALWAYS refuses (see RefusingLicense).
 */
public class FlexNetLicense extends RefusingLicense {

    public FlexNetLicense() {
        super();
    }
}
