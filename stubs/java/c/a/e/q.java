// Stand-in for the protobuf-lite runtime (shrunk names), which can't be had here: a message parser.
package c.a.e;

import java.io.IOException;

public interface q<T> {
    /** Reads one message from the stream, up to its end (or the enclosing length limit). */
    T parsePartialFrom(e_2 input, g extensionRegistry) throws IOException;

    /** Reads one message from the whole of data. */
    T parseFrom(byte[] data) throws k;
}
