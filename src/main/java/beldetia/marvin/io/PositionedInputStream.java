package beldetia.marvin.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An input stream that parsers read their descriptions from.
 */
public class PositionedInputStream extends FilterInputStream {

    public PositionedInputStream(InputStream in) {
        // Every read goes straight to the wrapped stream.
        super(in);
    }
}
