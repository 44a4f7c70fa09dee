/*
 * Builds a video event from one JSON object, keeping the name value as the file name along with
 * the inherited deleted flag, then formats the display text from that name.
 */
package pro.obmetix.app.objects.messagedata;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

import pro.obmetix.app.R;

public class UserVideoMessageData extends MessageData {
	private static final String TAG_NAME =  "name";
	
	private String fileName;

	public UserVideoMessageData(JsonReader reader) throws IOException {
		reader.beginObject();
        while (reader.peek() != JsonToken.END_OBJECT) {
            String name = reader.nextName();
			// Keys match ignoring case; every other key except isDeleted has its value skipped.
			if (name.equalsIgnoreCase(TAG_NAME)) {
                fileName = reader.nextString();
                continue;
            }
			if (name.equalsIgnoreCase(TAG_IS_DELETED)) {
                // Keeps the current edited and unread values, changing only deleted.
                update(isEdited(), reader.nextBoolean(), isUnread());
				continue;
			}
			reader.skipValue();
		}
		reader.endObject();
        updateMessageText();
	}

    @Override
    public void updateMessageText() {
        setMessageText(R.string.videoAddedEvent, fileName);
    }

	public String getFileName() {
		return fileName;
	}

    @Override
    public String getSourceText() {
        return getMessageText().toString();
    }
}
