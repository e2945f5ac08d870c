// Stand-in for the protobuf-lite runtime (shrunk names), which can't be had here: the base class of
// the generated message classes, which do their own work in h (the dynamic method) when asked
// through i_2. Only the members the message classes call, plus the parser that reads them.
package c.a.e;

import java.io.IOException;

public abstract class i<M extends i<M, B>, B extends i.b_2<M, B>> {

    /** The operations that h carries out. */
    public enum i_2 {
        IS_INITIALIZED,
        VISIT,
        MERGE_FROM_STREAM,
        MAKE_IMMUTABLE,
        NEW_MUTABLE_INSTANCE,
        NEW_BUILDER,
        GET_DEFAULT_INSTANCE,
        GET_PARSER
    }

    /**
     * The visitor that VISIT walks the fields with: each call gets whether this message and the
     * other one have the field, and both values, and returns the field's new value.
     */
    public interface j {
        String b(boolean mineHas, String mine, boolean otherHas, String other);

        long h(boolean mineHas, long mine, boolean otherHas, long other);

        int i(boolean mineHas, int mine, boolean otherHas, int other);

        <T> c.a.e.j.a<T> e(c.a.e.j.a<T> mine, c.a.e.j.a<T> other);
    }

    /** The merging visitor: a field the other message has wins, and lists are joined. */
    public static class h implements j {
        public static final h a = new h();

        private h() {
        }

        @Override
        public String b(boolean mineHas, String mine, boolean otherHas, String other) {
            return otherHas ? other : mine;
        }

        @Override
        public long h(boolean mineHas, long mine, boolean otherHas, long other) {
            return otherHas ? other : mine;
        }

        @Override
        public int i(boolean mineHas, int mine, boolean otherHas, int other) {
            return otherHas ? other : mine;
        }

        @Override
        public <T> c.a.e.j.a<T> e(c.a.e.j.a<T> mine, c.a.e.j.a<T> other) {
            if (other.isEmpty()) {
                return mine;
            }
            if (!mine.W()) {
                mine = r(mine);
            }
            mine.addAll(other);
            return mine;
        }
    }

    /** The base of the generated builders, which start from the message's default instance. */
    public abstract static class b_2<M extends i<M, B>, B extends b_2<M, B>> implements o {
        protected final M defaultInstance;

        protected b_2(M defaultInstance) {
            this.defaultInstance = defaultInstance;
        }
    }

    /** The parser of a message class, which makes new messages from its default instance. */
    public static class c_2<T extends i<T, ?>> implements q<T> {
        private final T defaultInstance;

        public c_2(T defaultInstance) {
            this.defaultInstance = defaultInstance;
        }

        /** Parses through MERGE_FROM_STREAM; an invalid input comes out as k. */
        @Override
        public T parsePartialFrom(e_2 input, g extensionRegistry) throws IOException {
            try {
                return parse(defaultInstance, input, extensionRegistry);
            } catch (RuntimeException e) {
                if (e.getCause() instanceof k) {
                    throw (k) e.getCause();
                }
                throw e;
            }
        }

        @Override
        public T parseFrom(byte[] data) throws k {
            try {
                return parsePartialFrom(e_2.newInstance(data), g.EMPTY);
            } catch (k e) {
                throw e;
            } catch (IOException e) {
                throw new k(e.getMessage());
            }
        }
    }

    /** The generated per-class work: new instances, merging, making immutable, parser... */
    protected abstract Object h(i_2 method, Object arg0, Object arg1);

    /** Makes this message immutable (its repeated fields). */
    protected final void q() {
        h(i_2.MAKE_IMMUTABLE, null, null);
    }

    /** The parser of this message's class. */
    @SuppressWarnings("unchecked")
    public final q<M> d() {
        return (q<M>) h(i_2.GET_PARSER, null, null);
    }

    /** Handles a field this message does not know: it is skipped. False for an end-group tag. */
    protected boolean x(int tag, e_2 input) throws IOException {
        return input.C(tag);
    }

    /** The shared empty, immutable list that repeated fields start from. */
    private static final c.a.e.j.a<Object> EMPTY_LIST = new c.a.e.j.ListImpl<>(0);

    static {
        EMPTY_LIST.p();
    }

    @SuppressWarnings("unchecked")
    protected static <E> c.a.e.j.a<E> i() {
        return (c.a.e.j.a<E>) EMPTY_LIST;
    }

    /** A modifiable copy of list, with room to grow. */
    protected static <E> c.a.e.j.a<E> r(c.a.e.j.a<E> list) {
        int size = list.size();
        c.a.e.j.a<E> copy = new c.a.e.j.ListImpl<>(size == 0 ? 10 : size * 2);
        copy.addAll(list);
        return copy;
    }

    /**
     * Parses data into a new message of defaultInstance's class. Invalid input comes out as a
     * RuntimeException whose cause is k, as the message classes throw it.
     */
    protected static <T extends i<T, ?>> T u(T defaultInstance, byte[] data) {
        return parse(defaultInstance, e_2.newInstance(data), g.EMPTY);
    }

    @SuppressWarnings("unchecked")
    private static <T extends i<T, ?>> T parse(T defaultInstance, e_2 input, g extensionRegistry) {
        T message = (T) defaultInstance.h(i_2.NEW_MUTABLE_INSTANCE, null, null);
        message.h(i_2.MERGE_FROM_STREAM, input, extensionRegistry);
        message.q();
        return message;
    }
}
