/*
 * Holds one media record as a protocol-buffers lite message with fields numbered 1 to 13: twelve
 * string or number values, plus a repeated list of TextMessage entries under field 13. Bytes come
 * in through parseFrom, which passes the shared, frozen default instance to the library; the
 * library then fills a new instance in the MERGE_FROM_STREAM loop of dynamicMethod. Output goes
 * the other way through getSerializedSize and writeTo, which must agree field by field. An empty
 * string or a zero number counts as absent, both when writing and when merging through a visitor.
 */
package app.media.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class MediaInfo extends GeneratedMessageLite<MediaInfo, MediaInfo.MediaInfoBuilder> implements MessageLiteOrBuilder {
   /**
    * Created lazily in GET_PARSER; volatile so the double-checked locking there publishes a fully
    * built parser to other threads.
    */
   private static volatile Parser<MediaInfo> PARSER;
   /**
    * Shared prototype for parseFrom, the parser and every builder; the static block freezes it
    * before any of them can use it.
    */
   private static final MediaInfo DEFAULT_INSTANCE = new MediaInfo();
   private String album = "";
   private String artist = "";
   private int bitField;
   private String codec = "";
   private long duration;
   private String genre = "";
   /**
    * Repeated field 13. Starts as the library's empty list; the stream merge checks isModifiable
    * and copies it before adding, and MAKE_IMMUTABLE freezes it.
    */
   private Internal.ProtobufList<TextMessage> items = emptyProtobufList();
   private String mimeType = "";
   private long modified;
   private String path = "";
   private String resolution = "";
   private long size;
   private String title = "";
   private int trackNumber;

   static {
      // Freezing runs MAKE_IMMUTABLE, which locks the items list so the default instance can be
      // shared.
      DEFAULT_INSTANCE.makeImmutable();
   }

   private MediaInfo() {
   }

   /**
    * Decodes a whole byte array into a new message, with the default instance as the prototype for
    * the type.
    */
   public static MediaInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
   }

   public String getTitle() {
      return this.title;
   }

   public long getDuration() {
      return this.duration;
   }

   public long getSize() {
      return this.size;
   }

   public String getPath() {
      return this.path;
   }

   public long getModified() {
      return this.modified;
   }

   public String getAlbum() {
      return this.album;
   }

   /**
    * Writes fields in ascending number order and skips empty strings and zero numbers, so a
    * message whose only value is title "ab" encodes as four bytes: tag 10, length 2, then the two
    * characters.
    */
   @Override
   public void writeTo(CodedOutputStream output) throws IOException {
      if (!this.title.isEmpty()) output.writeString(1, this.title);
      if (!this.album.isEmpty()) output.writeString(2, this.album);
      if (this.duration != 0L) output.writeInt64(3, this.duration);
      if (!this.path.isEmpty()) output.writeString(4, this.path);
      if (this.modified != 0L) output.writeInt64(5, this.modified);
      if (this.size != 0L) output.writeInt64(6, this.size);
      if (!this.mimeType.isEmpty()) output.writeString(7, this.mimeType);
      if (!this.resolution.isEmpty()) output.writeString(8, this.resolution);
      if (!this.codec.isEmpty()) output.writeString(9, this.codec);
      if (!this.artist.isEmpty()) output.writeString(10, this.artist);
      if (!this.genre.isEmpty()) output.writeString(11, this.genre);
      if (this.trackNumber != 0) output.writeInt32(12, this.trackNumber);
      // Each entry is written as its own length-delimited field 13, so an entry with empty text
      // still costs two bytes, tag 106 and length 0.
      for (TextMessage item : this.items) output.writeMessage(13, item);
   }

   /**
    * Must apply exactly the same skip rules as writeTo, because the library sizes its output from
    * this value; for the four-byte example above it returns 4.
    */
   @Override
   public int getSerializedSize() {
      int size = 0;
      if (!this.title.isEmpty()) size += CodedOutputStream.computeStringSize(1, this.title);
      if (!this.album.isEmpty()) size += CodedOutputStream.computeStringSize(2, this.album);
      if (this.duration != 0L) size += CodedOutputStream.computeInt64Size(3, this.duration);
      if (!this.path.isEmpty()) size += CodedOutputStream.computeStringSize(4, this.path);
      if (this.modified != 0L) size += CodedOutputStream.computeInt64Size(5, this.modified);
      if (this.size != 0L) size += CodedOutputStream.computeInt64Size(6, this.size);
      if (!this.mimeType.isEmpty()) size += CodedOutputStream.computeStringSize(7, this.mimeType);
      if (!this.resolution.isEmpty()) size += CodedOutputStream.computeStringSize(8, this.resolution);
      if (!this.codec.isEmpty()) size += CodedOutputStream.computeStringSize(9, this.codec);
      if (!this.artist.isEmpty()) size += CodedOutputStream.computeStringSize(10, this.artist);
      if (!this.genre.isEmpty()) size += CodedOutputStream.computeStringSize(11, this.genre);
      if (this.trackNumber != 0) size += CodedOutputStream.computeInt32Size(12, this.trackNumber);
      for (TextMessage item : this.items) size += CodedOutputStream.computeMessageSize(13, item);
      return size;
   }

   /**
    * Single entry point through which the lite runtime asks for instances, builders, merging,
    * parsing and the parser.
    */
   @Override
   protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
      switch(method) {
      case NEW_MUTABLE_INSTANCE:
         return new MediaInfo();
      case IS_INITIALIZED:
         return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
         // Only the list needs freezing; every other field is a String or a primitive.
         this.items.makeImmutable();
         return null;
      case NEW_BUILDER:
         return new MediaInfo.MediaInfoBuilder();
      // Merges this message with another through the given visitor. Each call passes a presence
      // flag and a value for this message and for the other, where presence means non-empty for
      // strings and non-zero for numbers, and the visitor's result replaces this field.
      case VISIT:
         Visitor visitor = (Visitor) arg0;
         MediaInfo other = (MediaInfo)arg1;
         // isEmpty() ^ true is the negation of isEmpty, so the flag is true when the string has
         // content.
         this.title = visitor.visitString(this.title.isEmpty() ^ true, this.title, other.title.isEmpty() ^ true, other.title);
         this.album = visitor.visitString(this.album.isEmpty() ^ true, this.album, other.album.isEmpty() ^ true, other.album);
         // The long fields compute their flags explicitly; duration 0 here and 5000 in other leads
         // to visitLong(false, 0, true, 5000).
         long thisValue = this.duration;
         boolean thisHas;
         if (thisValue != 0L) {
            thisHas = true;
         } else {
            thisHas = false;
         }

         long otherValue = other.duration;
         boolean otherHas;
         if (otherValue != 0L) {
            otherHas = true;
         } else {
            otherHas = false;
         }

         this.duration = visitor.visitLong(thisHas, thisValue, otherHas, otherValue);
         this.path = visitor.visitString(this.path.isEmpty() ^ true, this.path, other.path.isEmpty() ^ true, other.path);
         thisValue = this.modified;
         if (thisValue != 0L) {
            thisHas = true;
         } else {
            thisHas = false;
         }

         otherValue = other.modified;
         if (otherValue != 0L) {
            otherHas = true;
         } else {
            otherHas = false;
         }

         this.modified = visitor.visitLong(thisHas, thisValue, otherHas, otherValue);
         thisValue = this.size;
         if (thisValue != 0L) {
            thisHas = true;
         } else {
            thisHas = false;
         }

         otherValue = other.size;
         if (otherValue != 0L) {
            otherHas = true;
         } else {
            otherHas = false;
         }

         this.size = visitor.visitLong(thisHas, thisValue, otherHas, otherValue);
         this.mimeType = visitor.visitString(this.mimeType.isEmpty() ^ true, this.mimeType, other.mimeType.isEmpty() ^ true, other.mimeType);
         this.resolution = visitor.visitString(this.resolution.isEmpty() ^ true, this.resolution, other.resolution.isEmpty() ^ true, other.resolution);
         this.codec = visitor.visitString(this.codec.isEmpty() ^ true, this.codec, other.codec.isEmpty() ^ true, other.codec);
         this.artist = visitor.visitString(this.artist.isEmpty() ^ true, this.artist, other.artist.isEmpty() ^ true, other.artist);
         this.genre = visitor.visitString(this.genre.isEmpty() ^ true, this.genre, other.genre.isEmpty() ^ true, other.genre);
         boolean thisHasTrack;
         if (this.trackNumber != 0) {
            thisHasTrack = true;
         } else {
            thisHasTrack = false;
         }

         if (other.trackNumber != 0) {
            otherHas = true;
         } else {
            otherHas = false;
         }

         this.trackNumber = visitor.visitInt(thisHasTrack, this.trackNumber, otherHas, other.trackNumber);
         // The list goes to the visitor whole, with no presence flags; whatever it returns becomes
         // this message's list.
         this.items = visitor.visitList(this.items, other.items);
         // bitField is combined only when the visitor is MergeFromVisitor.INSTANCE. For any other visitor it keeps
         // this message's value.
         if (visitor == MergeFromVisitor.INSTANCE) {
            this.bitField |= other.bitField;
         }

         return this;
      // Reads tags until tag 0 (end of input) or a tag that skipField refuses. A recognised scalar
      // field overwrites the current value, so when a field appears twice the last one wins; field
      // 13 appends instead.
      case MERGE_FROM_STREAM:
         CodedInputStream input = (CodedInputStream) arg0;
         ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
         boolean done = false;

         while(!done) {
            try {
               // A tag packs the field number and wire type as number * 8 + type: 10 is field 1
               // with type 2 (length-delimited), and 24 is field 3 with type 0 (varint).
               int tag = input.readTag();
               switch(tag) {
               case 0:
                  done = true;
                  break;
               case 10:
                  this.title = input.readStringRequireUtf8();
                  break;
               case 18:
                  this.album = input.readStringRequireUtf8();
                  break;
               case 24:
                  this.duration = input.readInt64();
                  break;
               case 34:
                  this.path = input.readStringRequireUtf8();
                  break;
               case 40:
                  this.modified = input.readInt64();
                  break;
               case 48:
                  this.size = input.readInt64();
                  break;
               // From here on, continue restarts the loop directly, with the same effect as the
               // break statements above, which leave the switch and then loop again.
               case 58:
                  this.mimeType = input.readStringRequireUtf8();
                  continue;
               case 66:
                  this.resolution = input.readStringRequireUtf8();
                  continue;
               case 74:
                  this.codec = input.readStringRequireUtf8();
                  continue;
               case 82:
                  this.artist = input.readStringRequireUtf8();
                  continue;
               case 90:
                  this.genre = input.readStringRequireUtf8();
                  continue;
               case 96:
                  this.trackNumber = input.readInt32();
                  continue;
               // 106 is 13 * 8 + 2. Each occurrence reads one nested TextMessage with that type's
               // parser and appends it.
               case 106:
                  // When isModifiable() is false, the list is replaced through mutableCopy before the first add in
                  // this merge.
                  if (!this.items.isModifiable()) {
                     this.items = mutableCopy(this.items);
                  }

                  this.items.add((TextMessage)input.readMessage(TextMessage.parser(), extensionRegistry));
                  continue;
               default:
                  // When skipField returns false for an unmatched tag, reading stops with the fields read
                  // so far.
                  if (!input.skipField(tag)) {
                     done = true;
                  }
               }
            } catch (InvalidProtocolBufferException ex) {
               ex.setUnfinishedMessage(this);
               throw new RuntimeException(ex);
            } catch (IOException ex) {
               String str = ex.getMessage();
               InvalidProtocolBufferException invalid = new InvalidProtocolBufferException(str);
               invalid.setUnfinishedMessage(this);
               throw new RuntimeException(invalid);
            }
         }
      case GET_DEFAULT_INSTANCE:
         return DEFAULT_INSTANCE;
      // The unsynchronized check skips the lock once the parser exists; the second check inside
      // the lock stops two threads from both creating one.
      case GET_PARSER:
         if (PARSER == null) {
            synchronized (MediaInfo.class) {
               if (PARSER == null) {
                  PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
               }
            }
         }
         return PARSER;
      default:
         throw new UnsupportedOperationException();
      }
   }

   /**
    * Builders start from the shared default instance; the constructor is private, so they are
    * obtained through NEW_BUILDER.
    */
   public static final class MediaInfoBuilder extends GeneratedMessageLite.Builder<MediaInfo, MediaInfo.MediaInfoBuilder> implements MessageLiteOrBuilder {
      private MediaInfoBuilder() {
         super(DEFAULT_INSTANCE);
      }
   }
}
