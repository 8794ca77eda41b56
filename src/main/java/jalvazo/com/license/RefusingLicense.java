package jalvazo.com.license;

import java.io.File;

/**
 * Base of the stand-ins for licence servers: they ALWAYS refuse. A licence file counts as
 * available when the file LICENSE_FILE_NAME is in the folder "license" of the working folder,
 * but it is never accepted and never gives pro mode. No native method is called, no key is made.
 */
public abstract class RefusingLicense extends License {

    protected RefusingLicense() {
        super();
    }

    @Override
    public void stop() {
    }

    @Override
    public void update() {
    }

    @Override
    protected boolean decideAvailable() {
        return new File("license", LICENSE_FILE_NAME).isFile();
    }

    @Override
    protected boolean decideAccepted() {
        return false;
    }

    @Override
    protected boolean decideProMode() {
        return false;
    }
}
