/*
 * Wraps a single UTF-8 string as a protocol-buffers lite message with one field, number 1, used as
 * the entries of MediaInfo's field 13. It follows the same pattern as MediaInfo: the static
 * default instance is the prototype, and dynamicMethod answers the runtime's requests. An empty
 * string counts as absent, so writeTo emits nothing and getSerializedSize returns 0 for it.
 */
package app.media.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class TextMessage extends GeneratedMessageLite<TextMessage, TextMessage.TextMessageBuilder> implements MessageLiteOrBuilder {
   private static volatile Parser<TextMessage> PARSER;
   private static final TextMessage DEFAULT_INSTANCE = new TextMessage();
   private String text = "";

   static {
      DEFAULT_INSTANCE.makeImmutable();
   }

   private TextMessage() {
   }

   /**
    * Returns the shared, lazily created parser from GET_PARSER; MediaInfo uses it to read each
    * field-13 entry.
    */
   public static Parser<TextMessage> parser() {
      return DEFAULT_INSTANCE.getParserForType();
   }

   @Override
   public void writeTo(CodedOutputStream output) throws IOException {
      if (!this.text.isEmpty()) output.writeString(1, this.text);
   }

   @Override
   public int getSerializedSize() {
      // For text "hello" the size is 1 tag byte + 1 length byte + 5 = 7.
      return this.text.isEmpty() ? 0 : CodedOutputStream.computeStringSize(1, this.text);
   }

   @Override
   protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
      switch(method) {
      case NEW_MUTABLE_INSTANCE:
         return new TextMessage();
      case IS_INITIALIZED:
         return DEFAULT_INSTANCE;
      // Nothing to freeze, since the only field is a String.
      case MAKE_IMMUTABLE:
         return null;
      case NEW_BUILDER:
         return new TextMessage.TextMessageBuilder();
      case VISIT:
         Visitor visitor = (Visitor) arg0;
         TextMessage other = (TextMessage)arg1;
         this.text = visitor.visitString(this.text.isEmpty() ^ true, this.text, other.text.isEmpty() ^ true, other.text);
         return this;
      // Tag 10 is field 1 with wire type 2; if field 1 appears twice, the later text replaces the
      // earlier.
      case MERGE_FROM_STREAM:
         CodedInputStream input = (CodedInputStream) arg0;
         ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
         boolean done = false;

         while(!done) {
            try {
               int tag = input.readTag();
               // A tag of 0 ends reading, as does a tag that skipField rejects.
               if (tag != 0) {
                  if (tag == 10) {
                     this.text = input.readStringRequireUtf8();
                  } else if (!input.skipField(tag)) {
                     done = true;
                  }
               } else {
                  done = true;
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
      // Same double-checked locking as MediaInfo, on this class and the volatile PARSER.
      case GET_PARSER:
         if (PARSER == null) {
            synchronized (TextMessage.class) {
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
    * Private constructor, so builders come from NEW_BUILDER and start from the default instance.
    */
   public static final class TextMessageBuilder extends GeneratedMessageLite.Builder<TextMessage, TextMessage.TextMessageBuilder> implements MessageLiteOrBuilder {
      private TextMessageBuilder() {
         super(DEFAULT_INSTANCE);
      }
   }
}
