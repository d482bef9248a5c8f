/*
 * Holds the fields of a get request and serializes them as key=value lines, each ended by
 * LINEFEED, after the Identifier line that Command writes. Subclasses supply the command name and
 * append their own lines after this class's output. IgnoreDS, DSonly, URI and Global are written
 * every time. The other fields are written only when set, so a null enum or a zero retry count
 * leaves its line out.
 */
package solvivex.core.fcp2;

import java.io.IOException;
import java.io.Writer;

public class ClientGetBase extends Command {
    // ClientGet message fields
    protected boolean ignoreDS = false;
    protected boolean dsOnly = false;
    /**
     * Set only by the constructor and written unchanged, so a null URI is emitted as the text
     * null.
     */
    protected final String uri;
    protected String clientToken = null;
    protected boolean global = false;        // default is false
    protected int maxRetries = 0;
    protected Persistence persistence = Persistence.CONNECTION;        // default is CONNECTION

    protected PriorityClass priorityClass = PriorityClass.INTERACTIVE;    // default is INTERACTIVE

    protected Verbosity verbosity = Verbosity.NONE;

    /**
     * The command name and identifier go to Command. The URI is fixed here because it has no
     * setter.
     */
    protected ClientGetBase(final String commandName, final String identifier,
                            final String URI) {
        super(commandName, identifier);

        uri = URI;
    }

    public boolean isGlobal() {
        return global;
    }

    public void setGlobal(final boolean global) {
        this.global = global;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * Zero suppresses the MaxRetries line. Any other value, negative included, is written: 3 gives
     * MaxRetries=3.
     */
    public void setMaxRetries(final int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public PriorityClass getPriorityClass() {
        return priorityClass;
    }

    /**
     * Passing null removes the PriorityClass line from the output instead of writing a default.
     */
    public void setPriorityClass(final PriorityClass priorityClass) {
        this.priorityClass = priorityClass;
    }

    public Verbosity getVerbosity() {
        return verbosity;
    }

    /**
     * Passing null removes the Verbosity line from the output.
     */
    public void setVerbosity(final Verbosity verbosity) {
        this.verbosity = verbosity;
    }

    public String getUri() {
        return uri;
    }

    @Override
    protected void write(final Writer writer) throws IOException {
        // Runs first so that the Identifier line comes before this class's fields.
        super.write(writer);

        // StringBuilder.append writes booleans as true or false.
        writer.write(new StringBuilder().append("IgnoreDS=").append(ignoreDS).append(LINEFEED).toString());
        writer.write(new StringBuilder().append("DSonly=").append(dsOnly).append(LINEFEED).toString());
        writer.write(new StringBuilder().append("URI=").append(uri).append(LINEFEED).toString());

        if(verbosity != null)
            writer.write(new StringBuilder().append("Verbosity=").append(verbosity.getValue()).append(LINEFEED).toString());

        // default is 0
        if(maxRetries != 0)
            writer.write(new StringBuilder().append("MaxRetries=").append(maxRetries).append(LINEFEED).toString());

        // default is INTERACTIVE
        if(priorityClass != null)
            writer.write(new StringBuilder().append("PriorityClass=").append(priorityClass.getValue()).append(LINEFEED).toString());

        // default is CONNECTION
        if(persistence != null)
            writer.write(new StringBuilder().append("Persistence=").append(persistence.getName()).append(LINEFEED).toString());

        if(clientToken != null)
            writer.write(new StringBuilder().append("ClientToken=").append(clientToken).append(LINEFEED).toString());

        // default is FALSE
        writer.write(new StringBuilder().append("Global=").append(global).append(LINEFEED).toString());
    }
}
