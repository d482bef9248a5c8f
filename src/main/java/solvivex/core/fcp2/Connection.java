/*
 * Opens a socket to a node's FCP port and does the ClientHello and NodeHello exchange in the
 * constructor, starting the reader thread only once that exchange has succeeded. Commands go out
 * through execute, which is synchronized so one command's lines and payload are not mixed with
 * another's. Messages come in on the reader thread, which hands each one to every listener in
 * turn. When a read fails, the reader closes the socket and tells each listener that the
 * connection has ended. Listeners added after the constructor only see messages that arrive after
 * they were added.
 */
package solvivex.core.fcp2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An FCP 2.0 connection to a node. The constructor finishes the hello; then a reader thread hands
 * every message of the node to the registered listeners.
 */
public class Connection implements Runnable {
    /**
     * Keeps client names distinct within the process even when two connections open in the same
     * millisecond.
     */
    private static final AtomicLong counter = new AtomicLong();

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final Writer writer;
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();

    /**
     * Connects, sends ClientHello and waits for NodeHello.
     */
    public Connection(final Node node) throws IOException {
        socket = new Socket(node.getHost(), node.getPort());
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new BufferedOutputStream(socket.getOutputStream());
        // Text goes through this writer, while payload bytes go straight to out beneath it, so the
        // writer must be flushed before any raw bytes are written.
        writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        try {
            writer.write("ClientHello\nName=SolviVex-" + System.currentTimeMillis() + "-" + counter.incrementAndGet()
                    + "\nExpectedVersion=2.0\nEndMessage\n");
            writer.flush();
            // The reader thread has not started yet, so only this thread reads from the stream
            // here.
            Message hello = readMessage();
            if (!"NodeHello".equals(hello.getName())) {
                throw new IOException("The node answered " + hello.getName() + " to ClientHello");
            }
        } catch (IOException e) {
            // A failed hello closes the socket before the exception is rethrown.
            socket.close();
            throw e;
        }
        Thread reader = new Thread(this, "FCP connection " + node.getHost() + ":" + node.getPort());
        // A daemon thread does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    public void addConnectionListener(final ConnectionListener listener) {
        listeners.add(listener);
    }

    /**
     * Sends a command and, when it has one, exactly its payload length of payload bytes.
     */
    public synchronized void execute(final Command command) throws IOException {
        writer.write(command.getCommandName() + Command.LINEFEED);
        command.write(writer);
        if (command.getEndMessage()) {
            writer.write("EndMessage" + Command.LINEFEED);
        }
        // This flush pushes the command text out ahead of the payload bytes written to out below.
        writer.flush();
        if (command.hasPayload()) {
            InputStream payload = command.getPayload();
            byte[] buffer = new byte[32768];
            long remaining = command.getPayloadLength();
            while (remaining > 0) {
                // Each read is capped at what is still owed, so exactly the payload length is
                // sent; for 40000 bytes that is 32768 and then 7232.
                int read = payload.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read < 0) {
                    throw new EOFException("The payload ended " + remaining + " bytes early");
                }
                out.write(buffer, 0, read);
                remaining -= read;
            }
        }
        out.flush();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    public void run() {
        try {
            while (true) {
                Message message = readMessage();
                // Listeners run on the reader thread, so a listener that blocks holds up the
                // reading of later messages.
                for (ConnectionListener listener : listeners) {
                    listener.messageReceived(this, message);
                }
            }
        } catch (IOException e) {
            close();
            for (ConnectionListener listener : listeners) {
                listener.connectionTerminated(this);
            }
        }
    }

    /**
     * Reads a name line, Key=Value lines, then EndMessage, or Data followed by DataLength bytes.
     */
    private Message readMessage() throws IOException {
        String name = readLine();
        // Blank lines before a message name are skipped.
        while (name.isEmpty()) {
            name = readLine();
        }
        Message message = new Message(name);
        for (String line = readLine(); !line.equals("EndMessage"); line = readLine()) {
            // A Data line ends the message with no EndMessage line, and the payload size comes
            // from the DataLength field read before it.
            if (line.equals("Data")) {
                byte[] payload = new byte[Integer.parseInt(message.get("DataLength"))];
                in.readFully(payload);
                message.setPayload(payload);
                break;
            }
            int equals = line.indexOf('=');
            // Lines with no '=' or with '=' first are dropped, and the value is everything after
            // the first '=', so "A=b=c" sets A to "b=c".
            if (equals > 0) {
                message.set(line.substring(0, equals), line.substring(equals + 1));
            }
        }
        return message;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Bytes are gathered up to '\n' and decoded as UTF-8 all at once, so multi-byte characters
        // are not split, and trim removes a trailing '\r'.
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new EOFException("The node closed the connection");
            }
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
    }
}
