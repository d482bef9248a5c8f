package solvivex.messenger.message;

import java.io.Serializable;

/**
 * SearchResultFile.
 * 
 */
public class SearchResultFile implements Serializable {
	private static final long serialVersionUID = -1618580079111576474L;
	
	/** basename + extension */
	public String name;
	
	/** Size of file */
	public long length;
	
	/** Number of uniq peer with file */
	public int availability;
	
	/** Freenet CHK Key */
	public String key;
	
	/** Last time FileName was seen on the network */
	public long date;
	
	/**
	 * Constructor.
	 */
	public SearchResultFile(String name, long length, int availability, String key, long date) {
		this.name = name;
		this.length = length;
		this.availability = availability;
		this.key = key;
		this.date = date;
	}

}
