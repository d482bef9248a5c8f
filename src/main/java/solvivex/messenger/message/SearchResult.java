package solvivex.messenger.message;

import java.io.Serializable;
import java.util.List;

/**
 * SearchResult.
 * 
 */
public class SearchResult implements Serializable {
	private static final long serialVersionUID = 7521088314789605125L;
	
	/** Search pattern */
	public String pattern;
	
	/** All file that match name pattern */
	public List<SearchResultFile> result;
	
	public SearchResult(String pattern, List<SearchResultFile> result) {
		this.pattern = pattern;
		this.result = result;
	}

}
