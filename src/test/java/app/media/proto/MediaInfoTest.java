/*
 * Checks MediaInfo's parser against bytes written by hand with protobuf's CodedOutputStream, so
 * each case controls field numbers, order and wire types exactly. encode turns a lambda of writes
 * into bytes, and records reads the private repeated list and each record's text by reflection.
 * The two tests cover a full message with repeated records split by another field, last-wins for
 * repeated scalars, skipping of unknown fields, defaults for absent fields and empty input, and
 * rejection of truncated bytes.
 */
package app.media.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaInfoTest {

    /** Writes a message with protobuf's CodedOutputStream; fill adds its fields. */
    public interface Fields {
        void write(CodedOutputStream out) throws IOException;
    }

    /**
     * Public so that other tests build their inputs the same way.
     */
    public static byte[] encode(Fields fill) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        fill.write(out);
        // CodedOutputStream buffers internally; without flush, the byte array could miss the last
        // writes.
        out.flush();
        return bytes.toByteArray();
    }

    private static byte[] textRecord(String text) throws IOException {
        // A nested message whose field 1 holds the text; writeByteArray gives it the same
        // length-delimited wire type an embedded message uses.
        return encode(out -> out.writeString(1, text));
    }

    private static Object field(Object message, String name) throws Exception {
        // getDeclaredField only sees fields declared on the message's own class, not inherited
        // ones.
        Field f = message.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(message);
    }

    /** The texts of the message's repeated TextMessage records, which it keeps but has no getter for. */
    private static List<String> records(MediaInfo info) throws Exception {
        List<String> texts = new ArrayList<>();
        for (Object record : (List<?>) field(info, "items")) {
            texts.add((String) field(record, "text"));
        }
        return texts;
    }

    @Test
    public void parsesMediaFieldsAndKeepsTextRecords() throws Exception {
        byte[] data = encode(out -> {
            out.writeString(1, "Holiday");
            out.writeString(2, "Summer 2020");
            out.writeInt64(3, 95_000L);
            out.writeString(4, "/sdcard/Movies/holiday.mp4");
            out.writeInt64(5, 1_600_000_000_000L);
            out.writeInt64(6, 52_428_800L);
            out.writeString(7, "video/mp4");
            out.writeString(8, "1920x1080");
            // Field 12 falls between the two field-13 records, yet both records are expected back
            // in order.
            out.writeByteArray(13, textRecord("first chapter"));
            out.writeInt32(12, 4);
            out.writeByteArray(13, textRecord("second chapter"));
        });
        MediaInfo info = MediaInfo.parseFrom(data);
        assertEquals("Holiday", info.getTitle());
        assertEquals("Summer 2020", info.getAlbum());
        assertEquals(95_000L, info.getDuration());
        assertEquals("/sdcard/Movies/holiday.mp4", info.getPath());
        assertEquals(1_600_000_000_000L, info.getModified());
        assertEquals(52_428_800L, info.getSize());
        assertEquals(List.of("first chapter", "second chapter"), records(info));
    }

    @Test
    public void laterValuesWinUnknownFieldsAreSkippedAndCutInputFails() throws Exception {
        MediaInfo info = MediaInfo.parseFrom(encode(out -> {
            // Field 1 appears twice, so the later "new" should replace "old".
            out.writeString(1, "old");
            // Field numbers 20 and 21 are unknown to MediaInfo and should be skipped, one
            // fixed-width and one length-delimited.
            out.writeFixed64(20, 7L);
            out.writeString(21, "from a newer writer");
            out.writeString(1, "new");
            out.writeInt64(6, 10L);
        }));
        assertEquals("new", info.getTitle());
        assertEquals(10L, info.getSize());
        // Unset fields read as proto3 defaults: empty string and 0.
        assertEquals("", info.getPath());
        assertEquals(0L, info.getDuration());
        assertTrue(records(info).isEmpty());
        // Zero bytes is a valid, empty message.
        assertTrue(records(MediaInfo.parseFrom(new byte[0])).isEmpty());

        byte[] whole = encode(out -> out.writeString(4, "/sdcard/a.mp4"));
        try {
            // The 13-character path encodes to 15 bytes (tag, length, text); cutting 3 leaves a
            // length prefix that promises more than remains, which has to throw.
            MediaInfo.parseFrom(java.util.Arrays.copyOf(whole, whole.length - 3));
            throw new AssertionError("a cut message parsed");
        } catch (com.google.protobuf.InvalidProtocolBufferException expected) {
        }
    }
}
