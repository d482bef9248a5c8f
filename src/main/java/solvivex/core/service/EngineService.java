/*
 * Keeps one FCP connection to a Freenet node and turns the node's asynchronous answers into
 * blocking calls. request registers a queue in pending under the call's identifier, sends the
 * command, and polls that queue until a message with one of the expected final names arrives.
 * messageReceived, called by the connection, routes each incoming message to its queue by the
 * Identifier field or, when there is none, by the message name. stop clears the connection and
 * puts the STOPPED marker on every waiting queue, so blocked callers end with
 * EngineStoppedException; connectionTerminated does the same when the current connection closes.
 * setFcpNode must come before start, which connects to the stored node.
 */
package solvivex.core.service;

import solvivex.core.fcp2.ClientGetDirect;
import solvivex.core.fcp2.ClientPutDirect;
import solvivex.core.fcp2.Command;
import solvivex.core.fcp2.Connection;
import solvivex.core.fcp2.ConnectionListener;
import solvivex.core.fcp2.FcpException;
import solvivex.core.fcp2.FcpKeyCollisionException;
import solvivex.core.fcp2.GenerateCHKDirect;
import solvivex.core.fcp2.GenerateSSK;
import solvivex.core.fcp2.Message;
import solvivex.core.fcp2.Node;
import solvivex.core.formatter.SimpleXML;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * The engine: one FCP connection to the Freenet node, shared by all services. Each call sends a
 * command and waits for the node's answer to its identifier.
 */
public class EngineService implements ConnectionListener {

    private static Logger logger = Logger.getLogger(EngineService.class.getName());

    /** Handed to every waiting call when the engine stops. */
    private static final Message STOPPED = new Message("EngineStopped");

    /**
     * Read only by start, so changing it has no effect on an open connection.
     */
    private Node node;
    /**
     * Null means not running; volatile because requests on other threads compare it with their
     * snapshot to notice a stop.
     */
    private volatile Connection connection;
    /**
     * One queue per waiting call, keyed by its identifier (for generateSecretKey, by the answer
     * name "SSKKeypair"). Keys must be unique among waiting calls: a second put replaces the first
     * queue, and the first call's finally would then remove the second's.
     */
    private final Map<String, BlockingQueue<Message>> pending = new ConcurrentHashMap<String, BlockingQueue<Message>>();

    public void init() {
    }

    public void setFcpNode(final Node node) {
        this.node = node;
    }

    /**
     * Connects to the node and finishes the hello; on failure the engine stays not running.
     */
    public synchronized void start() {
        // A second start while connected does nothing; start and stop are synchronized so they
        // never interleave.
        if (connection != null) {
            return;
        }
        try {
            // On IOException the field stays null, so isRunning is false and every request throws
            // EngineStoppedException.
            Connection newConnection = new Connection(node);
            newConnection.addConnectionListener(this);
            connection = newConnection;
        } catch (IOException e) {
            logger.log(Level.WARNING, "Cannot connect to the Freenet node at " + node.getHost() + ":" + node.getPort(), e);
        }
    }

    public boolean isRunning() {
        return connection != null;
    }

    /**
     * Closes the connection; every waiting call ends with EngineStoppedException.
     */
    public synchronized void stop() {
        Connection oldConnection = connection;
        // Cleared before close, so a connectionTerminated raised by closing sees a source other
        // than the field and does not stop again, and requests holding the old connection see the
        // change.
        connection = null;
        if (oldConnection != null) {
            oldConnection.close();
        }
        // Queues registered but not yet sent also get the marker; the recheck in request covers a
        // call that registers just after this loop.
        for (BlockingQueue<Message> queue : pending.values()) {
            queue.add(STOPPED);
        }
    }

    public void destroy() {
        stop();
    }

    public void messageReceived(final Connection source, final Message message) {
        // GenerateSSK carries no identifier, so its answer is found by name.
        String identifier = message.get("Identifier");
        // Messages with no waiting queue, such as late answers after a timeout, are dropped.
        BlockingQueue<Message> queue = pending.get(identifier != null ? identifier : message.getName());
        if (queue != null) {
            queue.add(message);
        }
    }

    public void connectionTerminated(final Connection source) {
        // Only the current connection counts; one already replaced or stopped is ignored.
        if (source == connection) {
            logger.log(Level.WARNING, "The Freenet node closed the connection");
            stop();
        }
    }

    /**
     * @return the insert URI and the request URI of a new SSK, both ending in "/"
     */
    public String[] generateSecretKey() throws FcpException, IOException, EngineStoppedException {
        // Keyed by the answer name, so two concurrent calls here share one key in pending.
        Message keypair = request(new GenerateSSK(), "SSKKeypair", 60000, "SSKKeypair");
        // For example "freenet:SSK@abc/" becomes "SSK@abc/".
        return new String[] { stripPrefix(keypair.get("InsertURI")), stripPrefix(keypair.get("RequestURI")) };
    }

    /**
     * @return the data stored under the key
     */
    public byte[] getKey(final String identifier, final String uri, final long timeout) throws FcpException, IOException,
            EngineStoppedException {
        // Progress messages between the request and AllData or GetFailed are skipped by request.
        Message answer = request(new ClientGetDirect(identifier, uri), identifier, timeout, "AllData", "GetFailed");
        if (answer.getName().equals("GetFailed")) {
            throw new FcpException(answer, "Get failed with code " + answer.get("Code") + " for " + uri);
        }
        return answer.getPayload();
    }

    /**
     * Inserts the data under the URI.
     *
     * @return the URI the data was inserted at
     */
    public String putKey(final String identifier, final String uri, final InputStream data, final long length,
            final boolean dontCompress, final long timeout) throws FcpException, IOException, EngineStoppedException {
        ClientPutDirect put = new ClientPutDirect(identifier, uri, data, length);
        put.setDontCompress(dontCompress);
        return putResult(request(put, identifier, timeout, "PutSuccessful", "PutFailed"), uri);
    }

    /**
     * @return the CHK of the data, which is not stored
     */
    public String createKey(final String identifier, final InputStream data, final long length, final long timeout)
            throws FcpException, IOException, EngineStoppedException {
        GenerateCHKDirect generate = new GenerateCHKDirect(identifier, data, length);
        // "CHK@" is only used in the error text of putResult.
        return putResult(request(generate, identifier, timeout, "PutSuccessful", "PutFailed"), "CHK@");
    }

    /**
     * @return the manifest of a file: its block keys in block order
     */
    public Document createManifest(final String[] keys) {
        // Builds file/block-list with one block-key per key in the given order; an empty array
        // gives an empty block-list.
        SimpleXML fileXML = new SimpleXML("file");
        SimpleXML blockList = fileXML.append("block-list");
        for (String key : keys) {
            blockList.append("block-key", key);
        }
        return fileXML.getDocument();
    }

    private String putResult(final Message answer, final String uri) throws FcpException {
        if (answer.getName().equals("PutFailed")) {
            // Code 9 is reported as FcpKeyCollisionException, which callers catch to try the next
            // index of a KSK.
            if ("9".equals(answer.get("Code"))) {
                throw new FcpKeyCollisionException(answer, "Key collision at " + uri);
            }
            throw new FcpException(answer, "Put failed with code " + answer.get("Code") + " for " + uri);
        }
        return stripPrefix(answer.get("URI"));
    }

    private static String stripPrefix(final String uri) {
        return uri.startsWith("freenet:") ? uri.substring("freenet:".length()) : uri;
    }

    /**
     * Sends the command and waits for one of the final answers to its identifier.
     */
    private Message request(final Command command, final String identifier, final long timeout, final String... finals)
            throws FcpException, IOException, EngineStoppedException {
        // Snapshot so the whole call uses one connection even if stop and start replace the field
        // meanwhile.
        Connection used = connection;
        if (used == null) {
            throw new EngineStoppedException();
        }
        BlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
        // Registered before sending so a fast answer is not dropped by messageReceived.
        pending.put(identifier, queue);
        try {
            // If stop ran between the null check and the put, its marker loop may have missed this
            // queue; this recheck catches that case.
            if (connection != used) {
                throw new EngineStoppedException();
            }
            try {
                used.execute(command);
            } catch (IOException e) {
                // An IOException caused by stop closing the socket is reported as a stop, any
                // other is rethrown.
                if (connection != used) {
                    throw new EngineStoppedException();
                }
                throw e;
            }
            // Absolute deadline, so skipped messages do not extend the wait: with a timeout of
            // 10000 ms and 3000 ms spent, the next poll waits 7000 ms; once past the deadline poll
            // returns null at once if the queue is empty.
            long end = System.currentTimeMillis() + timeout;
            while (true) {
                Message message = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (message == null) {
                    throw new FcpException("No answer from the node in " + timeout + " ms for " + identifier);
                } else if (message == STOPPED) {
                    throw new EngineStoppedException();
                } else if (Arrays.asList(finals).contains(message.getName())) {
                    return message;
                } else if (message.getName().equals("ProtocolError")) {
                    throw new FcpException(message, "Protocol error " + message.get("Code") + " for " + identifier);
                }
            }
        } catch (InterruptedException e) {
            // Interruption while waiting ends the call as if the engine had stopped.
            throw new EngineStoppedException();
        } finally {
            // Runs on every exit, so answers arriving after the call are dropped.
            pending.remove(identifier);
        }
    }
}
