package solvivex.messenger.message;

import java.io.Serializable;

/**
 * File search result : file name and number of occurrence.
 * 
 */
public class SearchFileName implements Serializable {
	private static final long serialVersionUID = 8274537504417952069L;

	/** File name */
	public String name;

	/** Number of occurrence */
	public int count;

	/** Search file name by name */
	public SearchFileName (final String name, final int count) {
		this.name = name;
		this.count = count;
	}
}
