// Stand-in for the protobuf-lite runtime (shrunk names), which can't be had here: the exception for
// input that is not a valid message, carrying the message as far as it was read.
package c.a.e;

import java.io.IOException;

public class k extends IOException {
    private o unfinishedMessage;

    public k(String description) {
        super(description);
    }

    /** Keeps the message that was being read when the input failed. */
    public k h(o message) {
        unfinishedMessage = message;
        return this;
    }
}
