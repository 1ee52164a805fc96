/*
 * Closeable pull source that reads up to byteCount bytes into an okio Buffer, with a timeout.
 */
package bytes;

import java.io.Closeable;
import okio.Buffer;
import okio.Timeout;
import java.io.IOException;

public interface ByteSource extends Closeable {
    long read(Buffer sink, long byteCount);

    Timeout timeout();

    @Override
    public void close() throws IOException;
}
