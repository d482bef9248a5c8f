/*
 * Defines a switch that takes no value. When its flag is seen, handle stores the fixed sense value
 * under its configuration key as a console property. The constructor overloads fill in defaults
 * (no long flags, a null description, sense true) and all delegate to the five-argument form.
 */
package solvivex.main.argp;

import solvivex.main.Configuration;

/**
 * Boolean argument definition class
 *
 */
public class BoolDef extends ParameterDef {

    /**
     * Written out as "true" or "false" when the flag is present. An absent flag writes nothing.
     */
    protected boolean m_value;

    /**
     * flags of booledef param, destination variable, value
     *
     * @param chr
     * @param longchr
     * @param name
     * @param desc
     * @param sense
     */
    public BoolDef(final Character[] chr, final String[] longchr, final String name, final String desc, boolean sense) {
        super(chr, longchr, name, desc);
        this.m_value = sense;
    }

    public BoolDef(final Character[] chr, final String name, final String desc, boolean sense) {
        this(chr, new String[0], name, desc, sense);
    }

    public BoolDef(final Character[] chr, final String[] longchr, final String name, final boolean sense) {
        this(chr, longchr, name, null, sense);
    }

    public BoolDef(final Character[] chr, final String name, final boolean sense) {
        this(chr, name, null, sense);
    }

    public BoolDef(final Character[] chr, final String[] longchr, final String name, final String desc) {
        this(chr, longchr, name, desc, true);
    }

    public BoolDef(final Character[] chr, final String name, final String desc) {
        this(chr, name, desc, true);
    }

    public BoolDef(final Character[] chr, final String[] longchr, final String name) {
        this(chr, longchr, name, null, true);
    }

    public BoolDef(final Character[] chr, final String name) {
        this(chr, name, null, true);
    }

    public void handle(final ArgumentProcessor proc) {
        // Neither tracker is read, so in "-cs" the 's' is left for the next definition.
        Configuration.setConsoleProperty(this.m_name, this.m_value);
    }
}
