// Stand-in for the protobuf-lite runtime (shrunk names), which can't be had here: the list type of
// repeated fields.
package c.a.e;

import java.util.ArrayList;
import java.util.List;

public final class j {
    private j() {
    }

    /** A repeated field's list, modifiable until it is made immutable. */
    public interface a<E> extends List<E> {
        /** Makes the list immutable. */
        void p();

        /** Tells whether the list may still be changed. */
        boolean W();
    }

    /** The list behind a repeated field, on an ArrayList. */
    static final class ListImpl<E> extends ArrayList<E> implements a<E> {
        private boolean modifiable = true;

        ListImpl(int capacity) {
            super(capacity);
        }

        @Override
        public void p() {
            modifiable = false;
        }

        @Override
        public boolean W() {
            return modifiable;
        }
    }
}
