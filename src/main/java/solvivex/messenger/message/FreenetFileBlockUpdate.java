package solvivex.messenger.message;

import java.io.Serializable;
import java.util.List;

/**
 * DownloadUpdate and UploadBlockUpdate Message.
 * 
 */
public class FreenetFileBlockUpdate implements Serializable {
	private static final long serialVersionUID = -2223738314545943180L;

	/** File block is about */
	public int ID_FreenetFile;

	/** Information on a block */
	public List<BlockUpdate> blockUpdate;

	/** Availability for this file */
	public int availability;

	/** Completion date of the last block */
	public long date;

	/**
	 * Constructor.
	 */
	public FreenetFileBlockUpdate (final int ID_FreenetFile,
			final List<BlockUpdate> blockUpdate,
			final int availability, final long date) {
		this.ID_FreenetFile = ID_FreenetFile;
		this.blockUpdate = blockUpdate;
		this.availability = availability;
		this.date = date;
	}

}
