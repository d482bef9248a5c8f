/*
 * Defines a flag that takes a floating-point value, parses it, checks it against an inclusive
 * range and stores it under its key as a console property. The value is the rest of the current
 * short-flag group if any is left, otherwise the next whole argument. The overloads default to no
 * long flags, no description and the full finite float range.
 */
package solvivex.main.argp;

import solvivex.main.Configuration;

/**
 * Float argument definition class
 *
 */
public class FloatDef extends ParameterDef {

    private final float m_min;
    private final float m_max;

    public FloatDef(final Character[] chr, final String[] longchr, final String name, final String desc, final float min, final float max) {
        super(chr, longchr, name, desc);
        this.m_min = min;
        this.m_max = max;
    }

    public FloatDef(final Character[] chr, final String name, final String desc, final float min, final float max) {
        this(chr, new String[0], name, desc, min, max);
    }

    public FloatDef(final Character[] chr, final String[] longchr, final String name, final float min, final float max) {
        this(chr, longchr, name, null, min, max);
    }

    public FloatDef(final Character[] chr, final String name, final float min, final float max) {
        this(chr, name, null, min, max);
    }

    public FloatDef(final Character[] chr, final String[] longchr, final String name, final String desc) {
        // -Float.MAX_VALUE is the lowest finite float, whereas Float.MIN_VALUE is the smallest
        // positive one.
        this(chr, longchr, name, desc, -Float.MAX_VALUE, Float.MAX_VALUE);
    }

    public FloatDef(final Character[] chr, final String name, final String desc) {
        this(chr, name, desc, -Float.MAX_VALUE, Float.MAX_VALUE);
    }

    public FloatDef(final Character[] chr, final String[] longchr, final String name) {
        this(chr, longchr, name, null);
    }

    public FloatDef(final Character[] chr, final String name) {
        this(chr, name, null);
    }

    /**
     * Appends NN to show where the value goes, giving for example "-[x]NN or -[x] NN" for flag x.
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
        Float value = null;
        CharTracker ctrack = proc.getChars();
        StringTracker strack = proc.getArgs();
        StringBuffer text = new StringBuffer();

        // "-x2.5" leaves "2.5" in the group, and all of it is taken. A long flag always reaches
        // the else branch, because the group is empty by then.
        if (ctrack.hasNext()) {
            while (ctrack.hasNext()) {
                text.append(ctrack.next());
            }
        } else if (strack.hasNext()) {
            String next = strack.next();

            // A separate argument starting with '-' is refused, so a negative value works only
            // when attached, as in "-x-1.5".
            if ((next.length() > 0) && (next.charAt(0) != '-')) {
                text.append(next);
            } else {
                // Messages name the short flags in list form, such as "[x]", even when a long flag
                // was used.
                throw new IllegalArgumentException("Invalid argument for parameter '" + this.m_char.toString() + "' in argument " + strack.nextOffset());
            }
        } else {
            throw new IllegalArgumentException("Invalid argument for parameter '" + this.m_char.toString() + "' in argument " + strack.nextOffset());
        }

        try {
            value = Float.parseFloat(text.toString());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid format for parameter '" + this.m_char.toString() + "' in argument " + strack.nextOffset() + "\n" + ex);
        }

        // The bounds are inclusive: with min 0 and max 1, "1" passes and "1.01" is refused.
        if ((value < this.m_min) || (value > this.m_max)) {
            throw new IllegalArgumentException("Value out of range for parameter '" + this.m_char.toString() + "' in argument " + strack.nextOffset() + " min: " + this.m_min + " max: " + this.m_max);
        }

        // Stored via toString, so 2.5f is saved as "2.5".
        Configuration.setConsoleProperty(this.m_name, value);
    }
}
