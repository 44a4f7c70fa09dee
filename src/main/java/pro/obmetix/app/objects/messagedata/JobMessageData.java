/*
 * Builds a job-vacancy event from one JSON object, keeping the position and company strings and
 * the inherited deleted flag, then formats the display text from them once the object has been
 * read.
 */
package pro.obmetix.app.objects.messagedata;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

import pro.obmetix.app.R;

public class JobMessageData extends MessageData {
    private static final String TAG_POSITION = "position";
    private static final String TAG_COMPANY = "company";

    private String position;
    private String company;

    public JobMessageData(JsonReader reader) throws IOException {
        reader.beginObject();
        // Keys match ignoring case; unmatched keys have their values skipped so the loop always
        // advances.
        while (reader.peek() != JsonToken.END_OBJECT) {
            String name = reader.nextName();
            if (name.equalsIgnoreCase(TAG_POSITION)) {
                position = reader.nextString();
                continue;
            }
            if (name.equalsIgnoreCase(TAG_COMPANY)) {
                company = reader.nextString();
                continue;
            }
            if (name.equalsIgnoreCase(MessageData.TAG_IS_DELETED)) {
                // Only the deleted flag changes; edited and unread keep their current values.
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
        // Position and company fill the vacanciesAddedEvent resource in that order; a missing key
        // leaves its field null.
        setMessageText(R.string.vacanciesAddedEvent, position,company);
    }

    public String getCompany() {
        return company;
    }

    public String getPosition() {
        return position;
    }

    @Override
    public String getSourceText() {
        return getMessageText().toString();
    }
}
