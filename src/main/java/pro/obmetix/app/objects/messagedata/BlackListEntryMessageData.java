/*
 * A system message announcing a blacklist entry, parsed from a JSON object's title and deletion
 * flag and shown through the blackListAddedEvent template.
 */
package pro.obmetix.app.objects.messagedata;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

import pro.obmetix.app.R;

public class BlackListEntryMessageData extends MessageData {

  private static final String TAG_TITLE = "title";

  private String              title;

  /**
   * Keys match ignoring case. The deleted flag is merged with the current edited and unread flags.
   * The text is formatted only after the whole object has been consumed, using whatever title was
   * found.
   */
  public BlackListEntryMessageData(JsonReader jsonReader) throws IOException {
    jsonReader.beginObject();
    String key;
    while (jsonReader.peek() != JsonToken.END_OBJECT) {
      key = jsonReader.nextName();
      if (key.equalsIgnoreCase(TAG_TITLE)) {
        title = jsonReader.nextString();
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
    setMessageText(R.string.blackListAddedEvent, title);
  }

  public String getTitle() {
    return title;
  }

  /**
   * The source text is the formatted message, not the bare title.
   */
  @Override
  public String getSourceText() {
    return getMessageText().toString();
  }
}
