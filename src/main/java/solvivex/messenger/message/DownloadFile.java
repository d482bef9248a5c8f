package solvivex.messenger.message;

import solvivex.core.service.object.BlockStatus;
import solvivex.core.service.object.FileStatus;

import java.io.Serializable;

/**
 * FreenetFile used in download status.
 * 
 */
public class DownloadFile extends FreenetFile implements Serializable {
	private static final long serialVersionUID = -7169772481845313574L;

	/** Freenet DataFile used in the download */
	public String dataFileName;

	/** Number of peer who have this file */
	public int availability;

	/**
	 * Constructor with identifier only.
	 */
	public DownloadFile (final int ID_FreenetFile) {
		super(ID_FreenetFile);
	}

	/**
	 * Constructor used in download page to add a new file.
	 */
	public DownloadFile (final int ID_FreenetFile, final String name,
			final long size, final FileStatus fileStatus,
			final BlockStatus statusManifest,
			final BlockStatus[] blocksStatus, final String dataFileName,
			final String md5, final int blockSize, final String key) {
		super(ID_FreenetFile, name, size, fileStatus, statusManifest,
				blocksStatus, md5, blockSize, key);
		this.dataFileName = dataFileName;
	}

	/**
	 * Constructor to construct message.
	 */
	public DownloadFile (final int ID_FreenetFile, final String name,
			final long size, final FileStatus fileStatus,
			final BlockStatus statusManifest,
			final BlockStatus[] blocksStatus, final String md5,
			final int blockSize, final String key, final String dataFileName,
			final int availability, final long date) {
		super(ID_FreenetFile, name, size, fileStatus, statusManifest,
				blocksStatus, md5, blockSize, key, date);
		this.dataFileName = dataFileName;
		this.availability = availability;
	}

}
