/*
 * A system message announcing added feedback, parsed from a JSON "text" value and deletion flag
 * and shown through the feedBackAddedEvent template.
 */
package pro.obmetix.app.objects.messagedata;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

import pro.obmetix.app.R;

public class FeedBackEntryMessageData extends MessageData {

  private static final String TAG_TEXT = "text";

  private String              text;

  /**
   * Keys match ignoring case, unknown keys are skipped and only the deleted flag is updated. The
   * text is formatted after endObject, once the feedback text is known.
   */
  public FeedBackEntryMessageData(JsonReader jsonReader) throws IOException {
    jsonReader.beginObject();
    String key;
    while (jsonReader.peek() != JsonToken.END_OBJECT) {
      key = jsonReader.nextName();
      if (key.equalsIgnoreCase(TAG_TEXT)) {
        text = jsonReader.nextString();
      } else if (key.equalsIgnoreCase("isDeleted")) {
        update(isEdited(), jsonReader.nextBoolean(), isUnread());
      } else {
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
    updateMessageText();
  }

  @Override
  public void updateMessageText() {
    setMessageText(R.string.feedBackAddedEvent, text);
  }

  /**
   * Returns the bare feedback, while getSourceText returns the formatted message that wraps it.
   */
  public String getText() {
    return text;
  }

  @Override
  public String getSourceText() {
    return getMessageText().toString();
  }
}
