/*
 * A direct put to the fixed URI CHK@, with the get-CHK-only flag set at construction.
 */
package solvivex.core.fcp2;

import java.io.InputStream;

public class GenerateCHKDirect extends ClientPutDirect {
    public GenerateCHKDirect(final String identifier, final InputStream inputStream, final long inputStreamLength) {
        super(identifier, "CHK@", inputStream, inputStreamLength);

        setGetCHKOnly(true);
    }
}
