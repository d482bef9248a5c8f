/*
 * A get request whose output ends with ReturnType=direct, appended after every field ClientGetBase
 * writes.
 */
package solvivex.core.fcp2;

import java.io.IOException;
import java.io.Writer;

public class ClientGetDirect extends ClientGetBase {

    public ClientGetDirect(final String identifier, final String uri) {
        // Sent under the ClientGet command name.
        super("ClientGet", identifier, uri);
    }

    @Override
    protected void write(final Writer writer) throws IOException {
        super.write(writer);

        // This line follows every base field.
        writer.write("ReturnType=direct" + LINEFEED);
    }
}
