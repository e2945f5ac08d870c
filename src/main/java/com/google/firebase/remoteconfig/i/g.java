package com.google.firebase.remoteconfig.i;

import c.a.e.i;
import c.a.e.k;
import c.a.e.o;
import c.a.e.q;

import java.io.IOException;

/**
 * Message with three optional fields e, f and g_2. Bits 1, 2 and 4 of d record which of them were
 * set, and D(), B() and C() read those bits.
 */
public final class g extends i<g, g.a> implements o {
    private static final g h_3;
    private static volatile q<g> i_3;
    private int d;
    private int e;
    private long f;
    private String g_2 = "";

    public static final class a extends i.b_2<g, g.a> implements o {
        private a() {
            super(g.h_3);
        }
    }

    private g() {
    }

    static {
        // This is the shared default instance, built once when the class loads. It is returned for
        // GET_DEFAULT_INSTANCE and MERGE_FROM_STREAM, and a builder starts from it.
        g defaultInstance = new g();
        h_3 = defaultInstance;
        defaultInstance.q();
    }

    @Override
    protected final Object h(i.i_2 type, Object arg0, Object obj) {
        switch (type) {
            case NEW_MUTABLE_INSTANCE:
                return new g();
            case IS_INITIALIZED:
                return h_3;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new g.a();
            case VISIT: {
                i.j visitor = (i.j) arg0;
                g other = (g) obj;
                this.e = visitor.i(D(), this.e, other.D(), other.e);
                this.f = visitor.h(B(), this.f, other.B(), other.f);
                this.g_2 = visitor.b(C(), this.g_2, other.C(), other.g_2);
                // Presence bits from other are ORed in only for visitor i.h.a. Any other visitor
                // leaves d unchanged.
                if (visitor == i.h.a) {
                    this.d |= other.d;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                c.a.e.e_2 input = (c.a.e.e_2) arg0;
                c.a.e.g extensionRegistry = (c.a.e.g) obj;
                boolean done = false;
                while (!done) {
                    try {
                        // A tag is the field number times 8 plus the wire type. So 8 is field 1 as
                        // a varint, 17 is field 2 as 64-bit fixed, and 26 is field 3 as
                        // length-delimited. Tag 0 ends the input.
                        int tag = input.z();
                        if (tag == 0) {
                            done = true;
                        } else if (tag == 8) {
                            this.d |= 1;
                            this.e = input.n();
                        } else if (tag == 17) {
                            this.d |= 2;
                            this.f = input.m();
                        } else if (tag == 26) {
                            // The string is read before its bit is set, so a failed read leaves
                            // bit 4 clear.
                            String payload = input.x();
                            this.d |= 4;
                            this.g_2 = payload;
                        } else if (!x(tag, input)) {
                            done = true;
                        }
                    } catch (k ex) {
                        ex.h(this);
                        throw new RuntimeException(ex);
                    } catch (IOException ex) {
                        k kVar = new k(ex.getMessage());
                        kVar.h(this);
                        throw new RuntimeException(kVar);
                    }
                }
                break;
            }
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // This is double-checked creation. Because i_3 is volatile, other threads see the
                // parser built inside the lock fully constructed.
                if (i_3 == null) {
                    synchronized (g.class) {
                        if (i_3 == null) {
                            i_3 = new i.c_2<>(h_3);
                        }
                    }
                }
                return i_3;
            default:
                throw new UnsupportedOperationException();
        }
        return h_3;
    }

    public static q<g> E() {
        return h_3.d();
    }

    public boolean B() {
        return (this.d & 2) == 2;
    }

    public boolean C() {
        return (this.d & 4) == 4;
    }

    public boolean D() {
        return (this.d & 1) == 1;
    }
}
