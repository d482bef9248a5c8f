package solvivex.core.fcp2;

import java.util.EventListener;

/**
 * Connection listeners are notified by connections they have registered themselves with
 * upon receipt of a {@link Message message} or connection shutdown.
 * <p>
 * Note that a message is seldom a reply but rather an <i>event</i> that may or may not be
 * related to the originating command. Message identifiers match up as well as message names.
 */
public interface ConnectionListener extends EventListener {
    /**
     * Notifies the listener that the specified Message has been received by the given connection.
     *
     * @param connection The source connection the Message was received from.
     * @param message    The Message received from the given connection.
     */
    void messageReceived(final Connection connection, final Message message);

    /**
     * Notifies the listener that the connection it was registered on has terminated.
     *
     * @param connection The connection that was terminated.
     */
    void connectionTerminated(final Connection connection);
}
