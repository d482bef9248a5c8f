/*
 * Base class for protocol commands. It holds a command name and an optional identifier, writes the
 * Identifier line, and provides payload hooks that commands with data override.
 */
package solvivex.core.fcp2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

public abstract class Command {
    protected static final String LINEFEED = "\n";

    private final String commandName;
    private final String identifier;

    public Command(final String commandName, final String identifier) {
        this.commandName = commandName;
        this.identifier = identifier;
    }

    public String getCommandName() {
        return commandName;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Writes nothing when the identifier is null. The command name itself is not written here.
     */
    protected void write(final Writer writer) throws IOException {
        if(identifier != null)
            writer.write(new StringBuilder().append("Identifier=").append(identifier).append(LINEFEED).toString());
    }

    protected boolean hasPayload() {
        return false;
    }

    protected InputStream getPayload() {
        return null;
    }

    /**
     * -1 means there is no payload length, which matches hasPayload returning false.
     */
    protected long getPayloadLength() {
        return -1;
    }

    protected boolean getEndMessage() {
        return true;
    }
}
