/*
 * Defines a flag that takes an integer value, parses it, checks it against an inclusive range and
 * stores it under its key as a console property. The value is the rest of the current short-flag
 * group if any is left, otherwise the next whole argument. The overloads default to no long flags,
 * no description and the whole int range.
 */
package solvivex.main.argp;

import solvivex.main.Configuration;

/**
 * Integer argument definition class
 *
 */
public class IntDef extends ParameterDef {

    private final int m_min;
    private final int m_max;

    public IntDef(final Character[] chr, final String[] longchr, final String name, final String desc, final int min, final int max) {
        super(chr, longchr, name, desc);
        this.m_min = min;
        this.m_max = max;
    }

    public IntDef(final Character[] chr, final String name, final String desc, final int min, final int max) {
        this(chr, new String[0], name, desc, min, max);
    }

    public IntDef(final Character[] chr, final String[] longchr, final String name, final int min, final int max) {
        this(chr, longchr, name, null, min, max);
    }

    public IntDef(final Character[] chr, final String name, final int min, final int max) {
        this(chr, name, null, min, max);
    }

    public IntDef(final Character[] chr, final String[] longchr, final String name, final String desc) {
        // With these bounds, the range test in handle never rejects a parsed value.
        this(chr, longchr, name, desc, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public IntDef(final Character[] chr, final String name, final String desc) {
        this(chr, name, desc, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public IntDef(final Character[] chr, final String[] longchr, final String name) {
        this(chr, longchr, name, null);
    }

    public IntDef(final Character[] chr, final String name) {
        this(chr, name, null);
    }

    /**
     * In help, this renders as "-[p]NN or -[p] NN" for the port option.
     */
    public String getAbbreviation() {
        if (this.m_char.size() > 0) {
            return ("-" + this.m_char.toString() + "NN or -" + this.m_char.toString() + " NN");
        } else {
            return "";
        }
    }

    public String getLongName() {
        if (this.m_string.size() > 0) {
            return ("--" + this.m_string.toString() + " NN");
        } else {
            return "";
        }
    }

    public void handle(final ArgumentProcessor proc) throws IllegalArgumentException {
        Integer value = null;
        CharTracker ctrack = proc.getChars();
        StringTracker strack = proc.getArgs();
        StringBuffer text = new StringBuffer();

        // "-p9000" leaves "9000" in the group, which is taken whole. "-p 9000" leaves the group
        // empty, so the next argument is taken instead.
        if (ctrack.hasNext()) {
            while (ctrack.hasNext()) {
                text.append(ctrack.next());
            }
        } else if (strack.hasNext()) {
            String next = strack.next();

            // "-p -5" is refused here, while "-p-5" goes on to parsing.
            if ((next.length() > 0) && (next.charAt(0) != '-')) {
                text.append(next);
            } else {
                throw new IllegalArgumentException("Invalid argument for parameter '" + this.m_char.toString() + "' in argument " + strack.nextOffset());
            }
        } else {
            throw new IllegalArgumentException("Invalid argument for parameter '" + this.m_char.toString() + "' in argument " + strack.nextOffset());
        }

        try {
            // Text such as "9.5", or a number beyond the int range like "99999999999", raises
            // NumberFormatException and is reported as an invalid format.
            value = Integer.parseInt(text.toString());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid format for parameter '" + this.m_char.toString() + "' in argument " + strack.nextOffset() + "\n" + ex);
        }

        // For server.port, with range 1..65535, both "-p0" and "-p70000" parse but are refused
        // here.
        if ((value < this.m_min) || (value > this.m_max)) {
            throw new IllegalArgumentException("Value out of range for parameter '" + this.m_char.toString() + "' in argument " + strack.nextOffset() + " min: " + this.m_min + " max: " + this.m_max);
        }

        // Stored as decimal text, so 9000 becomes "9000". Through Configuration.getProperty, this
        // overrides any file value for that key.
        Configuration.setConsoleProperty(this.m_name, value);
    }
}
