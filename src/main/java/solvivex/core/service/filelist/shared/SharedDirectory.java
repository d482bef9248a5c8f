/*
 * Holds a directory path string and a recursive flag as a serializable, cloneable value. Equality
 * and hash use the path alone, so two entries that differ only in the flag count as equal.
 */
package solvivex.core.service.filelist.shared;

import java.io.Serializable;

public class SharedDirectory implements Cloneable, Serializable {
	private static final long serialVersionUID = 2560031528292906498L;

	private String directory;
	private boolean recursive;

	public SharedDirectory(String directory, boolean recursive) {
		this.directory = directory;
		this.recursive = recursive;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getDirectory() {
		return directory;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	/**
	 * Builds a new instance from the path and flag instead of calling super.clone.
	 */
	public SharedDirectory clone() {
		return new SharedDirectory(directory, recursive);
	}

	/**
	 * Compares the path text only, which keeps equals consistent with hashCode.
	 */
	public boolean equals(Object sd) {
		return directory.compareTo(((SharedDirectory) sd).getDirectory()) == 0;
	}

	public int hashCode() {
		return directory.hashCode();
	}
}
