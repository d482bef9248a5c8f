package solvivex.messenger.message;

import java.io.Serializable;

/**
 * Comment search result: one client's rating and comment on a file.
 * 
 */
public class SearchComments implements Serializable {
	private static final long serialVersionUID = 3902781745218840215L;

	/** Client ID */
	public String client;

	/** File rating */
	public int rating;

	/** User comment on the file */
	public String comment;

	public SearchComments (final String client, final int rating,
			final String comment) {
		this.client = client;
		this.rating = rating;
		this.comment = comment;
	}
}
