package solvivex.messenger.message;

import java.io.Serializable;

/**
 * Shared file.
 * 
 */
public class SharedFile implements Comparable<SharedFile>, Serializable {
	private static final long serialVersionUID = -3150220185375554091L;

	/** Freenet file identifier */
	public int ID_FreenetFile;

	/** Basename + extension */
	public String name;

	/** Absolute directory to the filename */
	public String directory;

	/** Length of file in bytes */
	public long length;

	/** User comment on the file */
	public String comment;

	/** File rating */
	public int rating;

	/** External accessible link to the file */
	public String key;

	/** Number of time a file is requested to the client */
	public int requests;

	/** Number of time a file is uploaded to other client */
	public int uploads;

	/** Time stamp */
	public long timeStamp;

	/** Block size used for file insertion */
	public int blockSize;

	/** Verification Md5 */
	public String md5;

	/**
	 * SharedFile constructor.
	 */
	public SharedFile (final int ID_FreenetFile, final String name,
			final String directory, final long length, final String comment,
			final int rating, final String key, final int requests,
			final int uploads, final long timeStamp, final int blockSize,
			final String md5) {
		this.ID_FreenetFile = ID_FreenetFile;
		this.name = name;
		this.directory = directory;
		this.length = length;
		this.comment = comment;
		this.rating = rating;
		this.key = key;
		this.requests = requests;
		this.uploads = uploads;
		this.timeStamp = timeStamp;
		this.blockSize = blockSize;
		this.md5 = md5;
	}

	/**
	 * SharedFile constructor for equals method.
	 */
	public SharedFile (final String name, final String directory) {
		this(0, name, directory, 0, "", 0, "", 0, 0, 0, 0, "");
	}

	/**
	 * Compare two SharedFile object with the Id FreenetFile.
	 */
	public int compareTo (final SharedFile sharedFile) {
		return Integer.compare(this.ID_FreenetFile, sharedFile.ID_FreenetFile);
	}

	/**
	 * Compare two object with the name and directory.
	 */
	public boolean equals (final Object sf) {
		if (this.name.equals(((SharedFile) sf).name)) {
			return this.directory.equals(((SharedFile) sf).directory);
		}
		return false;
	}

	public int hashCode () {
		return this.name.hashCode() * 31 + this.directory.hashCode();
	}
}
