package solvivex.messenger;

import java.io.Serializable;

/**
 * Object transfer by network in serialized state
 */
public class Message implements Serializable {
	private static final long serialVersionUID = 7436685609347628231L;

	/** Type of message */
	public MessageTypes type;

	/** Message to send */
	public Object message;

	/**
	 * Constructor.
	 * 
	 * @param type
	 *            Type of message
	 * @param message
	 *            Object to manage with the transfer.
	 */
	public Message(MessageTypes type, Object message) {
		this.type = type;
		this.message = message;
	}
}
