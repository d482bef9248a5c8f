package solvivex.messenger;

import solvivex.main.Configuration;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client side of network messenger
 * 
 */
public class ClientMessenger extends Messenger implements Runnable {
	
	private static Logger logger = Logger.getLogger(ClientMessenger.class.getName());

	/** Classes accepted in the incoming message stream */
	private static final ObjectInputFilter MESSAGE_FILTER = ObjectInputFilter.Config
			.createFilter("java.**;solvivex.**;!*");

	/** Client Socket */
	private Socket socket;

	/** Output stream */
	private ObjectOutputStream out = null;

	/** Reset the ObjectOutPutStream after each send, so objects changed since are sent anew */
	private final int reset_threshold = 1;
	private int reset_count = 0;

	/**
	 * Start the client messenger.
	 */
	public void run() {
		Thread.currentThread().setName("Client Messenger");
		boolean retry = true;

		while (retry) {
			// Try to connect to the server
			try {
				socket = new Socket(
						Configuration.getProperty("client.remotehost"),
						Integer
								.parseInt(Configuration
										.getProperty("client.remoteport")));

				ObjectInputStream in = new ObjectInputStream(socket
						.getInputStream());
				in.setObjectInputFilter(MESSAGE_FILTER);

				out = new ObjectOutputStream(socket.getOutputStream());
				Message msg = null;

				try {
					while ((msg = (Message) in.readObject()) != null) {
						this.sendall(msg);
						msg = null;
					}
				} catch (ClassNotFoundException e) {
					// Protocol error
					logger.log(Level.SEVERE, "Protocol error connection close");
				}
			} catch (UnknownHostException e) {
				retry = false;
				logger.log(Level.SEVERE, "Host is unknown");
			} catch (IOException e) {
				retry = true;
				logger.log(Level.SEVERE, "Server connection lost");
			}
		}
	}

	/**
	 * Receive a Message from a <b>sender</b> and send it to the
	 * server.
	 * 
	 * @param sender
	 *            Messenger to acknowledge in Message
	 * @param msg
	 *            Message to handle
	 */
	public synchronized void receive(final Messenger sender, final Message msg) {
		while (out == null) {
			// Wait the connection to be established
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}

		try {
			this.out.writeObject(msg);

			if (++this.reset_count >= this.reset_threshold) {
				this.out.reset();
				this.reset_count = 0;
			}
		} catch (IOException e) {
			logger.log(Level.INFO, "Send message failed");
			out = null;
		}

	}

	/**
	 * Send a Message to a <b>serverMessenger</b> only.
	 * 
	 * @param serverMessenger
	 *            Messenger to acknowledge in Message
	 * @param msg
	 *            Message to handle
	 */
	public void send (final Messenger serverMessenger, final Message msg) {
		serverMessenger.receive(this, msg);
	}

	/**
	 * Send a Message to all subscribed messengers.
	 * 
	 * @param msg
	 *            Message to handle
	 */
	public void sendall (final Message msg) {
		for (Messenger messenger : getSubscriberList()) {
			messenger.receive(this, msg);
		}
	}
}
