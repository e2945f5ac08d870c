// Stand-in for the protobuf-lite runtime (shrunk names), which can't be had here: the marker
// interface that the generated message classes and their builders implement.
package c.a.e;

public interface o {
}
