package app.media.proto;

import c.a.e.i;
import c.a.e.k;
import c.a.e.o;
import c.a.e.q;

import java.io.IOException;

/**
 * Message with one string field, text. An empty string and an absent field look the same.
 */
public final class TextMessage extends i<TextMessage, TextMessage.TextMessageBuilder> implements o {
   private static volatile q<TextMessage> PARSER;
   private static final TextMessage DEFAULT_INSTANCE = new TextMessage();
   private String text = "";

   static {
      DEFAULT_INSTANCE.q();
   }

   private TextMessage() {
   }

   public static q<TextMessage> parser() {
      return DEFAULT_INSTANCE.d();
   }

   @Override
   protected final Object h(i.i_2 method, Object arg0, Object arg1) {
      // Dispatches on the requested operation. Each case returns its own result, except the stream
      // merge, which falls through.
      switch(method) {
      case NEW_MUTABLE_INSTANCE:
         return new TextMessage();
      case IS_INITIALIZED:
         return DEFAULT_INSTANCE;
      case MAKE_IMMUTABLE:
         return null;
      case NEW_BUILDER:
         return new TextMessage.TextMessageBuilder();
      case VISIT:
         i.j visitor = (i.j)arg0;
         TextMessage other = (TextMessage)arg1;
         // Presence is judged by non-emptiness, so an empty text counts as unset on either side.
         this.text = visitor.b(this.text.isEmpty() ^ true, this.text, other.text.isEmpty() ^ true, other.text);
         i.h mergeVisitor = i.h.a;
         return this;
      case MERGE_FROM_STREAM:
         c.a.e.e_2 input = (c.a.e.e_2)arg0;
         c.a.e.g extensionRegistry = (c.a.e.g)arg1;
         boolean done = false;

         while(!done) {
            try {
               int tag = input.z();
               // A tag of 0 ends reading, as does a tag that C rejects.
               if (tag != 0) {
                  // Tag 10 is field 1 with wire type 2 (1 << 3 | 2), a length-delimited string. A
                  // later occurrence overwrites an earlier one.
                  if (tag == 10) {
                     this.text = input.y();
                  } else if (!input.C(tag)) {
                     done = true;
                  }
               } else {
                  done = true;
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
      // After the read loop, control falls through to here and returns DEFAULT_INSTANCE.
      case GET_DEFAULT_INSTANCE:
         return DEFAULT_INSTANCE;
      case GET_PARSER:
         // PARSER is volatile, so the checked-then-locked creation builds one parser and publishes
         // it fully to other threads.
         if (PARSER == null) {
            synchronized (TextMessage.class) {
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

   public static final class TextMessageBuilder extends i.b_2<TextMessage, TextMessage.TextMessageBuilder> implements o {
      private TextMessageBuilder() {
         super(DEFAULT_INSTANCE);
      }
   }
}
