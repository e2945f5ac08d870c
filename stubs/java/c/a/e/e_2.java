// Stand-in for the protobuf-lite runtime (shrunk names), which can't be had here: the wire-format
// reader, handing the decoding to protobuf-java's CodedInputStream. Only the members the message
// classes call.
package c.a.e;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

public final class e_2 {
    private final CodedInputStream in;

    private e_2(CodedInputStream in) {
        this.in = in;
    }

    static e_2 newInstance(byte[] data) {
        return new e_2(CodedInputStream.newInstance(data));
    }

    /** Reads a tag, or 0 at the end of the input. */
    public int z() throws IOException {
        return in.readTag();
    }

    /** Reads a string field that must be valid UTF-8. */
    public String y() throws IOException {
        return in.readStringRequireUtf8();
    }

    /** Reads a string field. */
    public String x() throws IOException {
        return in.readString();
    }

    /** Reads an int64 field. */
    public long o() throws IOException {
        return in.readInt64();
    }

    /** Reads an int32 field. */
    public int k() throws IOException {
        return in.readInt32();
    }

    /** Reads an int32 field. */
    public int n() throws IOException {
        return in.readInt32();
    }

    /** Reads a fixed64 field. */
    public long m() throws IOException {
        return in.readFixed64();
    }

    /** Reads a length-delimited message field through parser. */
    public <T> T p(q<T> parser, g extensionRegistry) throws IOException {
        int oldLimit = in.pushLimit(in.readRawVarint32());
        T message = parser.parsePartialFrom(this, extensionRegistry);
        in.checkLastTagWas(0);
        in.popLimit(oldLimit);
        return message;
    }

    /** Skips the field whose tag was just read; false for an end-group tag. */
    public boolean C(int tag) throws IOException {
        return in.skipField(tag);
    }
}
