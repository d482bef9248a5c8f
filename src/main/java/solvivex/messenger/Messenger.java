package solvivex.messenger;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public abstract class Messenger implements EventListener {
	/** Communication list */
	private List<Messenger> listMessenger;

	/**
	 * Initialize() <b>MUST</b> be called.
	 */
	public void initialize() {
		listMessenger = new ArrayList<Messenger>();
	}

        protected List<Messenger> getSubscriberList() {
              return listMessenger;
        }

	/**
	 * Receive a message from a <b>mulet</b>.
	 * 
	 * @param mulet
	 *            The calling mulet
	 * @param msg
	 *            The message
	 */
	public abstract void receive(Messenger mulet, Message msg);

	/**
	 * Send a message to a <b>mulet</b> only.
	 * 
	 * @param mulet
	 *            The calling mulet
	 * @param msg
	 *            The message
	 */
	public abstract void send(Messenger mulet, Message msg);

	/**
	 * Send a message to all <b>client</b>.
	 * 
	 * @param msg
	 *            The message
	 */
	public abstract void sendall(Message msg);

	/**
	 * Subscribe a callback to this server.
	 * 
	 * @param mulet
	 *            The mulet to insert in the list
	 * @return {@code true} if the mulet was correctly inserted
	 */
	public boolean subscribe(Messenger mulet) {
		return listMessenger.add(mulet);
	}

	/**
	 * Unsubscribe a callback to this server.
	 * 
	 * @param mulet
	 *            Mulet to remove from the list
	 * @return {@code true} if the listener was correctly removed
	 */
	public boolean unsubscribe(Messenger mulet) {
		return listMessenger.remove(mulet);
	}

}
