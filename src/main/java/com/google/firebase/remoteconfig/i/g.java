/*
 * Protocol-buffer lite message with an int32 at field 1, a fixed64 at field 2 and a string at
 * field 3, each tracked by a presence bit. dynamicMethod is the single dispatcher the protobuf
 * runtime calls to create instances and builders, merge two messages, parse from a stream and hand
 * out the parser. Parsing sets a field's bit as it reads the field, and writeTo and
 * getSerializedSize emit only fields whose bit is set, followed by the preserved unknown fields.
 * The immutable DEFAULT_INSTANCE, built once in the static block, seeds every builder and the
 * lazily created shared PARSER that E() returns.
 */
package com.google.firebase.remoteconfig.i;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Message with three optional fields e, f and g_2. Bits 1, 2 and 4 of bitField record which of them were
 * set, and D(), B() and C() read those bits.
 */
public final class g extends GeneratedMessageLite<g, g.a> implements MessageLiteOrBuilder {
    private static final g DEFAULT_INSTANCE;
    private static volatile Parser<g> PARSER;
    private int bitField;
    private int e;
    private long f;
    private String g_2 = "";

    public static final class a extends GeneratedMessageLite.Builder<g, g.a> implements MessageLiteOrBuilder {
        private a() {
            // Each builder starts from the shared default instance.
            super(g.DEFAULT_INSTANCE);
        }
    }

    private g() {
    }

    static {
        g defaultInstance = new g();
        DEFAULT_INSTANCE = defaultInstance;
        // Freezes the prototype; builders and the parser start from DEFAULT_INSTANCE, so nothing
        // may change it after this point.
        defaultInstance.makeImmutable();
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke type, Object arg0, Object obj) {
        switch (type) {
            case NEW_MUTABLE_INSTANCE:
                return new g();
            case IS_INITIALIZED:
                // A non-null result reports the message as initialized, since none of the three
                // fields is required.
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new g.a();
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                g other = (g) obj;
                this.e = visitor.visitInt(D(), this.e, other.D(), other.e);
                this.f = visitor.visitLong(B(), this.f, other.B(), other.f);
                this.g_2 = visitor.visitString(C(), this.g_2, other.C(), other.g_2);
                // Presence bits from other are ORed in only for visitor MergeFromVisitor.INSTANCE. Any other visitor
                // leaves bitField unchanged.
                if (visitor == MergeFromVisitor.INSTANCE) {
                    this.bitField |= other.bitField;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) obj;
                boolean done = false;
                while (!done) {
                    try {
                        // Tags are field number shifted left by three, ORed with the wire type: 8
                        // is field 1 as a varint, 17 is field 2 as 64-bit fixed, 26 is field 3
                        // length-delimited, and 0 means the input has ended.
                        int tag = input.readTag();
                        if (tag == 0) {
                            done = true;
                        } else if (tag == 8) {
                            this.bitField |= 1;
                            this.e = input.readInt32();
                        } else if (tag == 17) {
                            this.bitField |= 2;
                            this.f = input.readFixed64();
                        } else if (tag == 26) {
                            // The string is read before bit 4 is set, so a failed read leaves the
                            // presence bit clear.
                            String payload = input.readString();
                            this.bitField |= 4;
                            this.g_2 = payload;
                        } else if (!parseUnknownField(tag, input)) {
                            done = true;
                        }
                    } catch (InvalidProtocolBufferException ex) {
                        ex.setUnfinishedMessage(this);
                        // Parse failures leave the loop as a RuntimeException wrapping an
                        // InvalidProtocolBufferException that carries this partly filled message;
                        // plain IOExceptions are converted to that form first.
                        throw new RuntimeException(ex);
                    } catch (IOException ex) {
                        InvalidProtocolBufferException invalid = new InvalidProtocolBufferException(ex.getMessage());
                        invalid.setUnfinishedMessage(this);
                        throw new RuntimeException(invalid);
                    }
                }
                break;
            }
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // This is double-checked creation. Because PARSER is volatile, other threads see the
                // parser built inside the lock fully constructed.
                if (PARSER == null) {
                    synchronized (g.class) {
                        if (PARSER == null) {
                            PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            default:
                throw new UnsupportedOperationException();
        }
        // MERGE_FROM_STREAM and GET_DEFAULT_INSTANCE both end here and return the shared default
        // instance.
        return DEFAULT_INSTANCE;
    }

    /**
     * Every call returns the same parser object once GET_PARSER has created it.
     */
    public static Parser<g> E() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if (D()) output.writeInt32(1, this.e);
        if (B()) output.writeFixed64(2, this.f);
        if (C()) output.writeString(3, this.g_2);
        // Unknown fields go after the known ones; getSerializedSize counts exactly the same parts,
        // so the two methods must be changed together whenever a field is added.
        this.unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        int size = this.unknownFields.getSerializedSize();
        if (D()) size += CodedOutputStream.computeInt32Size(1, this.e);
        if (B()) size += CodedOutputStream.computeFixed64Size(2, this.f);
        if (C()) size += CodedOutputStream.computeStringSize(3, this.g_2);
        return size;
    }

    public boolean B() {
        return (this.bitField & 2) == 2;
    }

    public boolean C() {
        return (this.bitField & 4) == 4;
    }

    public boolean D() {
        return (this.bitField & 1) == 1;
    }
}
