package solvivex.messenger;

import solvivex.main.Configuration;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server side of network messenger
 * 
 */
public class ServerMessenger extends Messenger implements Runnable {

	private static Logger logger = Logger.getLogger(ServerMessenger.class.getName());

	/** Classes accepted in the incoming message stream */
	private static final ObjectInputFilter MESSAGE_FILTER = ObjectInputFilter.Config
			.createFilter("java.**;solvivex.**;!*");

	/** Server socket */
	private ServerSocket serverSocket;

	/** Output stream */
	private ObjectOutputStream out = null;

	/** Input stream */
	private ObjectInputStream in = null;

	/** Inform run() to stop */
	private boolean stopping = false;

	/** Indicate if this object is running */
	private boolean running = false;

	/** Reset the ObjectOutPutStream after each send, so objects changed since are sent anew */
	private final int reset_threshold = 1;
	private int reset_count = 0;

	/**
	 * Start the server messenger.
	 */
	public void run() {
		stopping = false;
		running = true;
		Thread.currentThread().setName("Server Messenger");

		// Try to listen to a server socket
		try {
			serverSocket = new ServerSocket(
					Integer
							.parseInt(Configuration.getProperty("server.port")),
					1, InetAddress.getByName(Configuration
							.getProperty("server.iface")));
			serverSocket.setSoTimeout(1000);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not listen on port: " + Integer.parseInt(Configuration.getProperty("server.port")));
			return;
		}

		while (true) {
			Socket clientSocket = null;
			try {
				// Accept a connection on the serverSocket
				clientSocket = serverSocket.accept();
			} catch (SocketTimeoutException e) {
				if (stopping) {
					break;
				}
				continue;
			} catch (IOException e) {
				// Exit for an unrecoverable error
				out = null;
				logger.log(Level.SEVERE, "Accept failed: " + Integer.parseInt(Configuration.getProperty("server.port")));
				break;
			}

			try {
				// Handshake the connection
				out = new ObjectOutputStream(clientSocket.getOutputStream());
				in = new ObjectInputStream(clientSocket.getInputStream());
				in.setObjectInputFilter(MESSAGE_FILTER);
				Message msg = null;

				while (!stopping && (msg = (Message) in.readObject()) != null) {
					this.sendall(msg);
				}
			} catch (IOException e) {
				out = null;
				logger.log(Level.INFO, "Client connection lost");
			} catch (ClassNotFoundException e) {
				out = null;
				// Protocol error
				logger.log(Level.SEVERE, "Protocol error connection close");
			}
			out = null;
			clientSocket = null;

			if (stopping) {
				break;
			}
		}
		out = null;
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Receive a Message from a {@link Messenger} and send it to the client.
	 * 
	 * @param sender
	 *            Messenger to acknowledge in Message
	 * @param msg
	 *            Message to handle
	 */
	public synchronized void receive(final Messenger sender, final Message msg) {
		if (out != null) {
			try {
				out.writeObject(msg);

				if (++this.reset_count >= this.reset_threshold) {
					this.out.reset();
					this.reset_count = 0;
				}
			} catch (IOException e) {
				out = null;
				logger.log(Level.INFO, "Send message failed");
			}
		}
	}

	/**
	 * Send a Message to a {@link Messenger} only.
	 * 
	 * @param messenger
	 *            Messenger to acknowledge in Message
	 * @param msg
	 *            Message to handle
	 */
	public void send(final Messenger messenger, final Message msg) {
		messenger.receive(this, msg);
	}

	/**
	 * Send a Message to all {@link Messenger}.
	 * 
	 * @param msg
	 *            Message to handle
	 */
	public void sendall(final Message msg) {
		Iterator<Messenger> iter = getSubscriberList().iterator();
		Messenger messenger;
		while (iter.hasNext()) {
			messenger = iter.next();
			messenger.receive(this, msg);
		}
	}

	public void stop() {
		stopping = true;
	}

}
