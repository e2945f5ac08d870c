// Stand-in for the protobuf-lite runtime (shrunk names), which can't be had here: the extension
// registry that parsing hands along. The messages here have no extensions, so it holds nothing.
package c.a.e;

public final class g {
    /** The empty registry that parsing uses. */
    static final g EMPTY = new g();

    private g() {
    }
}
