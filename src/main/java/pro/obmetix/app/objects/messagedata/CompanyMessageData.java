/*
 * A system message announcing an added company, parsed from the company's full name and deletion
 * flag and shown through the companyAddedEvent template.
 */
package pro.obmetix.app.objects.messagedata;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

import pro.obmetix.app.R;

public class CompanyMessageData extends MessageData {

  private static final String TAG_FULL_NAME = "fullName";

  private String              fullName;

  /**
   * Keys match ignoring case and unknown keys are skipped. Only the deleted flag is taken while
   * edited and unread stay as they were. The message text is formatted once the whole object has
   * been read.
   */
  public CompanyMessageData(JsonReader jsonReader) throws IOException {
    jsonReader.beginObject();
    String key;
    while (jsonReader.peek() != JsonToken.END_OBJECT) {
      key = jsonReader.nextName();
      if (key.equalsIgnoreCase(TAG_FULL_NAME)) {
        fullName = jsonReader.nextString();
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
    setMessageText(R.string.companyAddedEvent, fullName);
  }

  @Override
  public String getSourceText() {
    return getMessageText().toString();
  }

}
