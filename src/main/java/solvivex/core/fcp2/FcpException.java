/*
 * Checked exception that can carry the protocol Message behind it. getFcpMessage returns null when
 * the exception is built without one.
 */
package solvivex.core.fcp2;

public class FcpException extends Exception {
    private Message fcpMessage;

    public FcpException() {
    }

    public FcpException(final String message) {
        super(message);
    }

    public FcpException(final Message fcpMessage) {
        this.fcpMessage = fcpMessage;
    }

    public FcpException(final Message fcpMessage, final String message) {
        super(message);
        this.fcpMessage = fcpMessage;
    }

    public Message getFcpMessage() {
        return fcpMessage;
    }
}
