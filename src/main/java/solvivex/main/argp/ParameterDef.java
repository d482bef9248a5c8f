/*
 * Base for argument definitions. It holds the short and long flags ArgumentProcessor matches
 * against, the configuration key a subclass writes to, and the description shown in help.
 * Subclasses implement handle, which runs once for each occurrence of a flag and may pull a value
 * from the processor's trackers.
 */
package solvivex.main.argp;

import java.util.Arrays;
import java.util.List;

/**
 * Abstract definition of class parameter
 *
 */
public abstract class ParameterDef {

    protected final List<Character> m_char;
    protected final List<String> m_string;
    protected final String m_name;
    protected final String m_description;

    /**
     * Defines a new argument
     *
     * @param chr
     * @param longchr
     * @param name
     * @param desc
     */
    protected ParameterDef(final Character[] chr, final String[] longchr, final String name, final String desc) {
        // Arrays.asList gives fixed-size lists backed by the given arrays. Calling contains on
        // m_char with a char works through autoboxing.
        this.m_char = Arrays.asList(chr);
        this.m_string = Arrays.asList(longchr);
        this.m_name = name;
        // A null description is replaced with a placeholder, so help never prints "null".
        this.m_description = (desc == null) ? "[see code for description]" : desc;
    }

    public String getAbbreviation() {
        if (this.m_char.size() > 0) {
            // List.toString wraps the flags in brackets, giving for example "-[h, ?]" for flags h
            // and ?.
            return ("-" + this.m_char.toString());
        } else {
            return "";
        }
    }

    public String getLongName() {
        if (this.m_string.size() > 0) {
            return ("--" + this.m_string.toString());
        } else {
            return "";
        }
    }

    public List<Character> getFlags() {
        return this.m_char;
    }

    public List<String> getLongFlags() {
        return this.m_string;
    }

    public String getDescription() {
        return m_description;
    }

    public abstract void handle(final ArgumentProcessor proc) throws IllegalArgumentException;
}
