package solvivex.messenger.message;

import java.io.Serializable;

/**
 * FreeNetwork Client
 * 
 */
public class KnownClient implements Serializable {
	private static final long serialVersionUID = 6313194325436395194L;

	/** User name */
	public String userName;

	/** Client ID */
	public String clientId;

	/** Freenet version */
	public String version;

	/** Public clientAddress - format 0.0.0.0 */
	public String publicAddress;

	/** Client index */
	public int index;

	/** Index at which the client was found */
	public int indexFound;

	/** Number of shared File at the time of execution */
	public int files;

	/** Tot size of all files shared */
	public long filesSize;

	/** Last time the client was available */
	public long listen;

	/**
	 * Client construction with all fields.
	 */
	public KnownClient (final String userName, final String clientId,
			final String version, final String publicAddress,
			final int index, final int indexFound, final int files,
			final long filesSize, final long listen) {
		this.userName = userName;
		this.clientId = clientId;
		this.version = version;
		this.publicAddress = publicAddress;
		this.index = index;
		this.indexFound = indexFound;
		this.files = files;
		this.filesSize = filesSize;
		this.listen = listen;
	}

	/**
	 * Client construction for clientId field usage.
	 */
	public KnownClient (final String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Compare two clients.
	 */
	public boolean equals (final Object kc) {
		return this.clientId.equals(((KnownClient) kc).clientId);
	}

	public int hashCode () {
		return this.clientId.hashCode();
	}
}
