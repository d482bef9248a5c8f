package solvivex.messenger.message;

import solvivex.core.service.object.BlockStatus;
import solvivex.core.service.object.FileStatus;

/**
 * FreenetFile used in upload status.
 * 
 */
public class UploadFile extends FreenetFile implements
		Comparable<FreenetFile> {
	private static final long serialVersionUID = 6209029274611478717L;

	/** Directory relative */
	public String directory;

	/**
	 * Constructor.
	 */
	public UploadFile (final int ID_FreenetFile, final String name,
			final long size, final FileStatus fileStatus,
			final BlockStatus statusManifest,
			final BlockStatus[] blocksStatus, final String md5,
			final int blockSize, final String key, final long date,
			final String directory) {
		super(ID_FreenetFile, name, size, fileStatus, statusManifest,
				blocksStatus, md5, blockSize, key, date);
		this.directory = directory;
	}

	/**
	 * Constructor with identifier only.
	 * @param ID_FreenetFile
	 */
	public UploadFile (final int ID_FreenetFile) {
		super(ID_FreenetFile);
	}

	/**
	 * Compare two UploadFile objects with the date.
	 */
	public int compareTo (final FreenetFile uf) {
		return Long.compare(this.date, uf.date);
	}
}
