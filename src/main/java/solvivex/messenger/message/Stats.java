package solvivex.messenger.message;

import java.io.Serializable;

/**
 * Stats contains all user download and upload history.
 * 
 */
public class Stats implements Serializable {
	private static final long serialVersionUID = 7170589697002829520L;

	/** Time in second since the configuration files was created */
	public long timeGlobal;

	/** Recorded time in second since the last start */
	public long timeSession;

	/** Amount of data downloaded since the configuration file was created */
	public long dataGlobal;

	/** Amount of data downloaded since the last start */
	public long dataSession;

	/**
	 * Constructor.
	 */
	public Stats (final long timeGlobal, final long timeSession,
			final long dataGlobal, final long dataSession) {
		this.timeGlobal = timeGlobal;
		this.timeSession = timeSession;
		this.dataGlobal = dataGlobal;
		this.dataSession = dataSession;
	}

}
