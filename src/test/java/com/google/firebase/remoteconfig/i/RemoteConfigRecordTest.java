/*
 * Checks a record parsed through g.E() against bytes built with MediaInfoTest.encode. present
 * folds the three flags into one string so that a single assertion covers all of them. The cases
 * expect presence to follow which fields the bytes contain, even at default values, and expect
 * truncated bytes to be rejected with a message.
 */
package com.google.firebase.remoteconfig.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.media.proto.MediaInfoTest;

import org.junit.Test;

public class RemoteConfigRecordTest {

    /** "DBC": which of D(), B() and C() tell a field present, e.g. "D-C". */
    private static String present(g record) {
        return (record.D() ? "D" : "-") + (record.B() ? "B" : "-") + (record.C() ? "C" : "-");
    }

    @Test
    public void recordParsesAndTellsEachFieldPresent() throws Exception {
        g record = g.E().parseFrom(MediaInfoTest.encode(out -> {
            out.writeInt32(1, 3);
            out.writeFixed64(2, 1_700_000_000_000L);
            out.writeString(3, "fetch ok");
        }));
        assertEquals("DBC", present(record));
    }

    @Test
    public void presenceFollowsTheFieldsSentEvenAtDefaultValues() throws Exception {
        assertEquals("---", present(g.E().parseFrom(new byte[0])));
        // Field 1 written with value 0 is still expected to count as present.
        assertEquals("D--", present(g.E().parseFrom(MediaInfoTest.encode(out -> out.writeInt32(1, 0)))));
        assertEquals("-B-", present(g.E().parseFrom(MediaInfoTest.encode(out -> out.writeFixed64(2, 0L)))));
        // Unknown field 9 should be skipped, and an empty string in field 3 still counts as
        // present.
        assertEquals("--C", present(g.E().parseFrom(MediaInfoTest.encode(out -> {
            out.writeInt64(9, 5L);
            out.writeString(3, "");
        }))));
        byte[] whole = MediaInfoTest.encode(out -> out.writeFixed64(2, 42L));
        try {
            // A fixed64 needs all 8 value bytes; one byte short has to throw.
            g.E().parseFrom(java.util.Arrays.copyOf(whole, whole.length - 1));
            throw new AssertionError("a cut record parsed");
        } catch (com.google.protobuf.InvalidProtocolBufferException expected) {
            assertTrue(expected.getMessage().length() > 0);
        }
    }
}
