/*
 * Parses a command line against a table of ParameterDef entries, letting each matched definition
 * consume its own value and store it. Two cursors hold the parse state: a CharTracker over the
 * letters of the current short-flag group such as "-cs", and a StringTracker over the remaining
 * arguments. Definitions reach both cursors through getChars and getArgs while their handle runs.
 * Any unknown flag, stray word or bad value surfaces as IllegalArgumentException, and showHelp
 * prints a usage table built from the same definitions.
 */
package solvivex.main.argp;

import solvivex.main.Version;

import java.io.PrintStream;

/**
 * Command line argument processor
 *
 */
public class ArgumentProcessor {

    private final ParameterDef[] m_parameterDef;
    /**
     * Cursor inside the current short-flag group. Value-taking definitions drain it, so "-p9000"
     * yields 9000.
     */
    private CharTracker m_currentArg;
    private StringTracker m_remainingArgs;

    public ArgumentProcessor(final ParameterDef[] defs) {
        m_parameterDef = defs;
    }

    protected CharTracker getChars() {
        return m_currentArg;
    }

    protected int getIndex() {
        return m_remainingArgs.nextOffset();
    }

    protected StringTracker getArgs() {
        return m_remainingArgs;
    }

    public void processArgs(final String[] args) throws IllegalArgumentException {
        // Remove spaces around parameters
        String[] trims = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            trims[i] = args[i].trim();
        }

        // The empty tracker makes the first iteration look at the argument list.
        m_currentArg = new CharTracker("", 0);
        m_remainingArgs = new StringTracker(trims, 0);

        // Leftover letters of a group are handled before the next argument is examined, so "-cs"
        // runs the c and s definitions in turn.
        while (m_currentArg.hasNext() || m_remainingArgs.hasNext()) {
            if (m_currentArg.hasNext()) {
                // There is a parameter flag to handle
                char flag = m_currentArg.next();
                ParameterDef def = this.findDef(flag);
                if (def != null) {
                    def.handle(this);
                } else {
                    throw new IllegalArgumentException("Control flag '" + flag + "' in argument " + this.m_remainingArgs.nextOffset() + " is not defined");
                }
            } else {
                String next = this.m_remainingArgs.peek();
                // Found something that starts with a - and is > 1 char
                if ((next.length() > 1) && (next.charAt(0) == '-') && (next.charAt(1) != '-')) {
                    // Get the chars for each of the params in the next arg so
                    // we can handle them
                    this.m_remainingArgs.next();
                    // Offset 1 skips the leading dash.
                    this.m_currentArg = new CharTracker(next, 1);
                } else {
                    String longflag = this.m_remainingArgs.next();
                    // A bare word such as "foo", or a lone "-", is rejected here. "--" alone
                    // becomes the empty name and then fails the lookup below.
                    if (!longflag.startsWith("--")) {
                        throw new IllegalArgumentException("'" + longflag + "' in argument " + this.m_remainingArgs.nextOffset() + " is not a flag");
                    }
                    // Drops the "--" prefix, so "--host" becomes "host".
                    longflag = longflag.substring(2);

                    // Find the long flag and handle it...
                    ParameterDef def = this.findDef(longflag);
                    if (def != null) {
                        def.handle(this);
                    } else {
                        throw new IllegalArgumentException("Control long flag '" + longflag + "' in argument " + this.m_remainingArgs.nextOffset() + " is not defined");
                    }
                }
            }
        }
    }

    /**
     * Each row shows a definition's abbreviation and long name as the definition renders them,
     * followed by its description. For the port option this is "-[p]NN or -[p] NN" and
     * "--[server.port] NN".
     */
    public void showHelp(final PrintStream print) {
        StringBuffer buf = new StringBuffer();
        buf.append(Version.getName() + " " + Version.getVersion() + " " + Version.getDate() + "\n\n");
        buf.append("=====================\n");
        buf.append("Arguments description\n");
        buf.append("=====================\n\n");
        buf.append("\tFlag\tLong flag\tDescription\n\n");
        for (int i = 0; i < this.m_parameterDef.length; i++) {
            buf.append("\t");
            if (m_parameterDef[i].getAbbreviation() != "") {
                buf.append(m_parameterDef[i].getAbbreviation());
            }
            buf.append("\t");
            if (m_parameterDef[i].getLongName() != "") {
                buf.append(m_parameterDef[i].getLongName());
            }
            buf.append("\t : " + m_parameterDef[i].getDescription() + "\n");
        }
        print.print(buf.toString());
    }

    /**
     * Linear search in which the first definition whose short-flag list contains the character
     * wins, so table order resolves duplicates.
     */
    private ParameterDef findDef(final char flag) {
        for (int i = 0; i < this.m_parameterDef.length; i++) {
            if (this.m_parameterDef[i].getFlags().contains(flag)) {
                return this.m_parameterDef[i];
            }
        }

        return null;
    }

    private ParameterDef findDef(final String flag) {
        for (int i = 0; i < this.m_parameterDef.length; i++) {
            if (this.m_parameterDef[i].getLongFlags().contains(flag)) {
                return this.m_parameterDef[i];
            }
        }

        return null;
    }
}
