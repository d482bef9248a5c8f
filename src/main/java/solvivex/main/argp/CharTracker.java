/*
 * A forward-only cursor over one string, which ArgumentProcessor uses to step through the letters
 * after a dash. next and peek throw ArrayIndexOutOfBoundsException past the end, so callers test
 * hasNext first.
 */
package solvivex.main.argp;

/**
 * Tracks the position inside a single argument string
 *
 */
public class CharTracker {

    private final String m_source;
    private int m_position;

    /**
     * An offset of 1 skips the dash of "-cs". An offset at or beyond the length makes hasNext
     * false at once.
     */
    public CharTracker(final String source, final int offset) {
        this.m_source = source;
        this.m_position = offset;
    }

    public char next() {
        if (this.m_position < this.m_source.length()) {
            return this.m_source.charAt(this.m_position++);
        } else {
            throw new ArrayIndexOutOfBoundsException(this.m_position);
        }
    }

    public char peek() {
        if (this.m_position < this.m_source.length()) {
            return this.m_source.charAt(this.m_position);
        } else {
            throw new ArrayIndexOutOfBoundsException(this.m_position);
        }
    }

    public boolean hasNext() {
        if (this.m_position < this.m_source.length()) {
            return true;
        } else {
            return false;
        }
    }
}
