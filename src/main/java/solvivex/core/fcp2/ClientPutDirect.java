/*
 * A put request that carries its data as a payload. It reports that a payload exists, along with
 * its stream and length, and writes DataLength and a closing Data line after the base fields.
 */
package solvivex.core.fcp2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

public class ClientPutDirect extends ClientPutBase {
    private InputStream inputStream = null;
    /**
     * The constructor overwrites this -1 default. Both fields are returned as they are by the
     * payload getters.
     */
    private long inputStreamLength = -1;

    public ClientPutDirect(final String identifier, final String uri, final InputStream inputStream, final long inputStreamLength) {
        super("ClientPut", identifier, uri);

        this.inputStream = inputStream;
        this.inputStreamLength = inputStreamLength;
    }

    @Override
    protected boolean hasPayload() {
        return true;
    }

    @Override
    protected InputStream getPayload() {
        return inputStream;
    }

    @Override
    protected long getPayloadLength() {
        return inputStreamLength;
    }

    @Override
    protected boolean getEndMessage() {
        // Returns false where Command returns true, because this header ends with the Data line
        // written below.
        return false;
    }

    @Override
    protected void write(final Writer writer) throws IOException {
        super.write(writer);

        // The length is written in decimal: 1024 gives DataLength=1024.
        writer.write(new StringBuilder().append("DataLength=").append(Long.toString(inputStreamLength)).append(LINEFEED).toString());
        // note that only terminal LF exists
        writer.write("Data" + LINEFEED);
    }
}
