package solvivex.core.fcp2;

import java.io.IOException;
import java.io.Writer;

/**
 * Shared fields for ClientPut-style commands, written after the Identifier line.
 */
public class ClientPutBase extends Command {
    protected final String uri;
    protected boolean getCHKOnly = false;
    protected boolean dontCompress = false;

    protected ClientPutBase(final String commandName, final String identifier, final String uri) {
        super(commandName, identifier);

        this.uri = uri;
    }

    /**
     * With true the node only computes the key and stores nothing.
     */
    public void setGetCHKOnly(final boolean getCHKOnly) {
        this.getCHKOnly = getCHKOnly;
    }

    public void setDontCompress(final boolean dontCompress) {
        this.dontCompress = dontCompress;
    }

    @Override
    protected void write(final Writer writer) throws IOException {
        super.write(writer);

        writer.write("URI=" + uri + LINEFEED);
        writer.write("GetCHKOnly=" + getCHKOnly + LINEFEED);
        writer.write("DontCompress=" + dontCompress + LINEFEED);
    }
}
