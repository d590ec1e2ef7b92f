/*
 * Sink of bytes taken from a Buffer, which can also be flushed, closed and asked for its Timeout.
 */
package okio;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public interface p extends Closeable, Flushable {
    void a_(Buffer source, long byteCount);

    @Override
    void flush() throws IOException;

    @Override void close();

    Timeout a();
}
