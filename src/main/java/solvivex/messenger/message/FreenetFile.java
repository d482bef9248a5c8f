package solvivex.messenger.message;

import solvivex.core.service.object.BlockStatus;
import solvivex.core.service.object.FileStatus;

import java.io.Serializable;

/**
 * FreenetFile state and information.
 * 
 */
public class FreenetFile implements Serializable,
		Comparable<FreenetFile> {
	private static final long serialVersionUID = -6864397875724318861L;

	/** Unique identifier */
	public int ID_FreenetFile;

	/** File basename (ex: ubuntu-9.10-desktop-i386.iso) */
	public String name;

	/** Size of the file */
	public long size;

	/** File status */
	public FileStatus fileStatus;

	/** Freenet block status for the file */
	public BlockStatus[] blocksStatus;

	/** Complete percentage of the file */
	public float percentage;

	/** Adding (tracking) date in the database */
	public long date;

	/** Md5 sum of the file */
	public String md5;

	/** Freenet manifest status */
	public BlockStatus statusManifest;

	/** Block size in bytes */
	public int blockSize;

	/** Freenet identifier key */
	public String key;

	/**
	 * Constructor with identifier only.
	 */
	public FreenetFile (final int ID_FreenetFile) {
		this.ID_FreenetFile = ID_FreenetFile;
	}

	/**
	 * Constructor.
	 */
	public FreenetFile (final int ID_FreenetFile, final String name,
			final long size, final FileStatus fileStatus,
			final BlockStatus statusManifest,
			final BlockStatus[] blocksStatus, final String md5,
			final int blockSize, final String key) {
		this.ID_FreenetFile = ID_FreenetFile;
		this.name = name;
		this.size = size;
		this.fileStatus = fileStatus;
		this.blocksStatus = blocksStatus;
		this.md5 = md5;
		this.statusManifest = statusManifest;
		this.blockSize = blockSize;
		this.key = key;
		updatePercentage();

	}

	/**
	 * Constructor.
	 */
	public FreenetFile (final int ID_FreenetFile, final String name,
			final long size, final FileStatus fileStatus,
			final BlockStatus statusManifest,
			final BlockStatus[] blocksStatus, final String md5,
			final int blockSize, final String key, final long date) {
		this(ID_FreenetFile, name, size, fileStatus, statusManifest,
				blocksStatus, md5, blockSize, key);
		this.date = date;
	}

	/**
	 * Update the percentage field.
	 */
	public void updatePercentage () {
		int completeBlock = 0;
		for (int i = 0; i < blocksStatus.length; i++) {
			if (blocksStatus[i] == BlockStatus.available) {
				completeBlock++;
			}
		}
		if (blocksStatus.length > 0) {
			percentage = (float) (completeBlock * 100) / blocksStatus.length;
		} else {
			percentage = 0;
		}
	}

	/**
	 * Compare two FreenetFile objects with the percentage of the file.
	 */
	public int compareTo (final FreenetFile ff) {
		return Float.compare(this.percentage, ff.percentage);
	}

	/**
	 * Compare two FreenetFile objects with the ID_FreenetFile.
	 */
	public boolean equals (final Object ff) {
		return this.ID_FreenetFile == ((FreenetFile) ff).ID_FreenetFile;
	}

	public int hashCode () {
		return this.ID_FreenetFile;
	}
}
