package app.media.proto;

import c.a.e.i;
import c.a.e.k;
import c.a.e.o;
import c.a.e.q;

import java.io.IOException;

/**
 * Media metadata message. Strings count as unset when empty and numbers when zero. items is a
 * repeated list of TextMessage records.
 */
public final class MediaInfo extends i<MediaInfo, MediaInfo.MediaInfoBuilder> implements o {
   private static volatile q<MediaInfo> PARSER;
   private static final MediaInfo DEFAULT_INSTANCE = new MediaInfo();
   private String album = "";
   private String artist = "";
   private int bitField;
   private String codec = "";
   private long duration;
   private String genre = "";
   private c.a.e.j.a<TextMessage> items = i.i();
   private String mimeType = "";
   private long modified;
   private String path = "";
   private String resolution = "";
   private long size;
   private String title = "";
   private int trackNumber;

   static {
      DEFAULT_INSTANCE.q();
   }

   private MediaInfo() {
   }

   public static MediaInfo parseFrom(byte[] data) {
      return i.u(DEFAULT_INSTANCE, data);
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

   @Override
   protected final Object h(i.i_2 method, Object arg0, Object arg1) {
      switch(method) {
      case NEW_MUTABLE_INSTANCE:
         return new MediaInfo();
      case IS_INITIALIZED:
         return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
         this.items.p();
         return null;
      case NEW_BUILDER:
         return new MediaInfo.MediaInfoBuilder();
      case VISIT:
         i.j visitor = (i.j)arg0;
         MediaInfo other = (MediaInfo)arg1;
         // Each string field reports presence as non-empty on this and other, so merging cannot
         // tell an explicit empty string from a missing one.
         this.title = visitor.b(this.title.isEmpty() ^ true, this.title, other.title.isEmpty() ^ true, other.title);
         this.album = visitor.b(this.album.isEmpty() ^ true, this.album, other.album.isEmpty() ^ true, other.album);
         long thisValue = this.duration;
         boolean thisHas;
         // For long fields, zero means unset. The same test is repeated for modified and size
         // below.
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

         this.duration = visitor.h(thisHas, thisValue, otherHas, otherValue);
         this.path = visitor.b(this.path.isEmpty() ^ true, this.path, other.path.isEmpty() ^ true, other.path);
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

         this.modified = visitor.h(thisHas, thisValue, otherHas, otherValue);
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

         this.size = visitor.h(thisHas, thisValue, otherHas, otherValue);
         this.mimeType = visitor.b(this.mimeType.isEmpty() ^ true, this.mimeType, other.mimeType.isEmpty() ^ true, other.mimeType);
         this.resolution = visitor.b(this.resolution.isEmpty() ^ true, this.resolution, other.resolution.isEmpty() ^ true, other.resolution);
         this.codec = visitor.b(this.codec.isEmpty() ^ true, this.codec, other.codec.isEmpty() ^ true, other.codec);
         this.artist = visitor.b(this.artist.isEmpty() ^ true, this.artist, other.artist.isEmpty() ^ true, other.artist);
         this.genre = visitor.b(this.genre.isEmpty() ^ true, this.genre, other.genre.isEmpty() ^ true, other.genre);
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

         // trackNumber follows the same rule with int values, and zero means unset.
         this.trackNumber = visitor.i(thisHasTrack, this.trackNumber, otherHas, other.trackNumber);
         this.items = visitor.e(this.items, other.items);
         // bitField is combined only when the visitor is i.h.a. For any other visitor it keeps
         // this message's value.
         if (visitor == i.h.a) {
            this.bitField |= other.bitField;
         }

         return this;
      case MERGE_FROM_STREAM:
         c.a.e.e_2 input = (c.a.e.e_2)arg0;
         c.a.e.g extensionRegistry = (c.a.e.g)arg1;
         boolean done = false;

         while(!done) {
            try {
               // A tag is field number << 3 | wire type. For example, 10 is field 1 as a string,
               // 24 is field 3 as a varint, and 106 is field 13 as a length-delimited message.
               int tag = input.z();
               switch(tag) {
               case 0:
                  done = true;
                  break;
               case 10:
                  // Single fields are assigned, so if a tag repeats in the stream, the last value
                  // wins.
                  this.title = input.y();
                  break;
               case 18:
                  this.album = input.y();
                  break;
               case 24:
                  this.duration = input.o();
                  break;
               case 34:
                  this.path = input.y();
                  break;
               case 40:
                  this.modified = input.o();
                  break;
               case 48:
                  this.size = input.o();
                  break;
               case 58:
                  this.mimeType = input.y();
                  // continue and break act alike here, because nothing follows the switch inside
                  // the loop body.
                  continue;
               case 66:
                  this.resolution = input.y();
                  continue;
               case 74:
                  this.codec = input.y();
                  continue;
               case 82:
                  this.artist = input.y();
                  continue;
               case 90:
                  this.genre = input.y();
                  continue;
               case 96:
                  this.trackNumber = input.k();
                  continue;
               case 106:
                  // When W() is false, the list is replaced through i.r before the first add in
                  // this merge.
                  if (!this.items.W()) {
                     this.items = i.r(this.items);
                  }

                  // Each tag-106 record adds one element, so repeated records accumulate instead
                  // of overwriting.
                  this.items.add((TextMessage)input.p(TextMessage.parser(), extensionRegistry));
                  continue;
               default:
                  // When C returns false for an unmatched tag, reading stops with the fields read
                  // so far.
                  if (!input.C(tag)) {
                     done = true;
                  }
               }
            } catch (k ex) {
               ex.h(this);
               throw new RuntimeException(ex);
            } catch (IOException ex) {
               String str = ex.getMessage();
               k invalid = new k(str);
               invalid.h(this);
               throw new RuntimeException(invalid);
            }
         }
      // Reached by fall-through after the stream merge as well as directly.
      case GET_DEFAULT_INSTANCE:
         return DEFAULT_INSTANCE;
      case GET_PARSER:
         // Lazily created once under the class lock. The volatile field makes the result visible
         // to every thread.
         if (PARSER == null) {
            synchronized (MediaInfo.class) {
               if (PARSER == null) {
                  PARSER = new i.c_2<>(DEFAULT_INSTANCE);
               }
            }
         }
         return PARSER;
      default:
         throw new UnsupportedOperationException();
      }
   }

   public static final class MediaInfoBuilder extends i.b_2<MediaInfo, MediaInfo.MediaInfoBuilder> implements o {
      private MediaInfoBuilder() {
         super(DEFAULT_INSTANCE);
      }
   }
}
