/*
 * Abstract inquiry source whose getInstance returns a new Windows or Unix implementation, chosen
 * by operating system, on every call.
 */
package jalvazo.inquiry.acceptor;

import jalvazo.com.env.Environments;
import jalvazo.inquiry.event.Inquiry;

public abstract class InquiryAcceptor {

    public static InquiryAcceptor getInstance() {
        if (Environments.isWindows()) {
            return new WindowsInquiryAcceptor();
        }

        return new UnixInquiryAcceptor();
    }

    protected InquiryAcceptor() {
    }

    public abstract void stop();

    public abstract Inquiry getInquiry();

}
