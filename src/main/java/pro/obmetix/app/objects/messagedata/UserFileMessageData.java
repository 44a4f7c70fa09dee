/*
 * Builds a user-file event, either a resume or a price list, from one JSON object and formats the
 * display text according to the category. The description key fills fileName. getFileName uses the
 * original file name instead when StringUtils.isNotBlank rejects the description, so the message
 * can still show a name.
 */
package pro.obmetix.app.objects.messagedata;

import android.util.JsonReader;
import android.util.JsonToken;

import ctb.utils.com.utils.StringUtils;

import java.io.IOException;

import pro.obmetix.app.R;

public class UserFileMessageData extends MessageData {
	private static final String TAG_NAME =  "description";
	private static final String TAG_FILE_NAME =  "originalFileName";
	private static final String TAG_CATEGORY =  "category";
	private static final String TAG_REGION = "region";


	public static enum FILE_CATEGORY {
		RESUME, PRICELIST;
        /**
         * Compares constant names ignoring case; any other string, including an unknown category,
         * becomes RESUME.
         */
        public static FILE_CATEGORY getCategoryByString(String src) {
            for (FILE_CATEGORY fc : values()) {
                if (fc.name().equalsIgnoreCase(src))
                    return fc;
            }
            return RESUME;
        }
	};
	
	private String fileName;
	private String originalFileName;
	private String region;
	/**
	 * RESUME is also kept when the JSON has no category key.
	 */
	private FILE_CATEGORY category = FILE_CATEGORY.RESUME;

	public UserFileMessageData(JsonReader reader) throws IOException {
		reader.beginObject();
        while (reader.peek() != JsonToken.END_OBJECT) {
            String name = reader.nextName();
			if (name.equalsIgnoreCase(TAG_NAME)) {
				fileName = reader.nextString();
				continue;
			}
            if (name.equalsIgnoreCase(TAG_REGION)) {
				 region = reader.nextString();
                continue;
            }
            if (name.equalsIgnoreCase(TAG_CATEGORY)) {
				 category = FILE_CATEGORY.getCategoryByString(reader.nextString());
                continue;
            }
			if (name.equalsIgnoreCase(TAG_IS_DELETED)) {
				update(isEdited(), reader.nextBoolean(), isUnread());
				continue;
            }
			// Unlike the other keys, this test is case-sensitive and suffix-based:
			// "originalFileName" matches, as does any key ending in it, but "originalfilename"
			// does not.
			if (name.endsWith(TAG_FILE_NAME)) {
                originalFileName = reader.nextString();
				continue;
			}
			reader.skipValue();
		}
		reader.endObject();
        updateMessageText();
	}

    @Override
    public void updateMessageText() {
        // Price lists also show the region; resumes show only the file name.
        switch (category) {
            case PRICELIST:
                setMessageText(R.string.priceListAddedEvent, getFileName(), region);
                break;
            case RESUME:
                setMessageText(R.string.cvAddedEvent, getFileName());
                break;
        }
    }

    public String getFileName() {
        return StringUtils.isNotBlank(fileName) ? fileName : originalFileName;
    }

	public FILE_CATEGORY getCategory() {
		return category;
	}

    public String getRegion() {
        return region;
    }

    @Override
    public String getSourceText() {
        return getMessageText().toString();
    }
}
