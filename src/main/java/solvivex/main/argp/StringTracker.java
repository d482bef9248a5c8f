package solvivex.main.argp;

/**
 * Character/String tracker for command line processing.
 *
 */
public class StringTracker {
	/** Command line tokens */
	private final String[] m_source;

	/** Current position in the source. */
	private int m_position;

	/**
	 * Constructor.
	 *
	 * @param source
	 *            Command line tokens
	 * @param offset
	 *            Starting position in the tokens
	 */
	public StringTracker( final String[] source, final int offset ) {
		m_source = source;
		m_position = offset;
	}

	/**
	 * Get next string in the source array.
	 * @return Get next string
	 */
	public String next() {
		return m_source[ m_position++ ];
	}

	/**
	 * Get String from current position without changing position.
	 * @return get String from current position without changing position.
	 */
	public String peek() {
		return m_source[ m_position ];
	}

	/**
	 * Test if another argument is available.
	 *
	 * @return {@code true} if another argument is available.
	 */
	public boolean hasNext() {
		if ( m_position < m_source.length ) {
			return true;
		}
		return false;
	}

	/**
	 * Obtain current array position.
	 * @return Array position
	 */
	public int nextOffset() {
		return m_position;
	}

	/**
	 * Obtain command line string length.
	 * @return Number of command line tokens
	 */
	public int length() {
		return m_source.length;
	}
}
