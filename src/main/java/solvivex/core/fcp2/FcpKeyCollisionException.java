package solvivex.core.fcp2;

/**
 * FcpException subtype for key collisions. It has the same four constructor forms, each forwarding
 * to its parent.
 */
public class FcpKeyCollisionException extends FcpException {
    public FcpKeyCollisionException() {
    }

    public FcpKeyCollisionException(final String message) {
        super(message);
    }

    public FcpKeyCollisionException(final Message fcpMessage) {
        super(fcpMessage);
    }

    public FcpKeyCollisionException(final Message fcpMessage, final String message) {
        super(fcpMessage, message);
    }
}
