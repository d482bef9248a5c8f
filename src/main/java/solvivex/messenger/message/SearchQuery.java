/*
 * Holds the criteria of one search as a serializable value: a text pattern, a case flag, a flag to
 * look in comments too, and optional lower and upper size limits.
 */
package solvivex.messenger.message;

import java.io.Serializable;

/**
 * Search query.
 * 
 */
public class SearchQuery implements Serializable {
	private static final long serialVersionUID = 7115354988492403018L;

	/** Pattern to lookup. */
	public String pattern;

	/** Case sensitive search */
	public boolean caseSensitive;

	/** Extended search in comments. */
	public boolean extendsInComment;

	/** Minimum file size */
	public boolean minimumSize;
	/**
	 * Each size limit is paired with its own boolean, so a limit of zero and no limit at all can
	 * be told apart.
	 */
	public long minimumFileSize;

	/** Maximum file size */
	public boolean maximumSize;
	public long maximumFileSize;

	public SearchQuery (final String pattern, final boolean caseSensitive,
			final boolean extendsInComment, final boolean minimumSize,
			final long minimumFileSize, final boolean maximumSize,
			final long maximumFileSize) {
		this.pattern = pattern;
		this.caseSensitive = caseSensitive;
		this.extendsInComment = extendsInComment;
		this.minimumSize = minimumSize;
		this.minimumFileSize = minimumFileSize;
		this.maximumSize = maximumSize;
		this.maximumFileSize = maximumFileSize;
	}
}
