/*
 * A system message announcing an added advertisement, read from a JSON object's title, kind and
 * region and its deletion flag. Once parsing ends, updateMessageText builds a localized sentence
 * from those values, and getSourceText returns that formatted sentence.
 */
package pro.obmetix.app.objects.messagedata;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

import pro.obmetix.app.R;

public class AdvertismentMessageData extends MessageData {

  public enum ADVERTISMENT_TYPE {
    BUY(R.string.adAddedEventBuy), SELL(R.string.adAddedEventSell), OTHER(
        R.string.adAddedEventOther);

    private int stringID;

    private ADVERTISMENT_TYPE(int stringID) {
      this.stringID = stringID;
    }

    public int getStringID() {
      return stringID;
    }

    /**
     * Matches enum names ignoring case, so "sell" gives SELL. An unknown or null name gives OTHER,
     * so the result is never null.
     */
    public static ADVERTISMENT_TYPE getTypeByName(String nextString) {
      for (ADVERTISMENT_TYPE adv : ADVERTISMENT_TYPE.values()) {
        if (adv.name().equalsIgnoreCase(nextString)) { return adv; }
      }
      return OTHER;
    }

  }

  private static final String  TAG_TITLE  = "title";

  private static final String  TAG_TYPE   = "kind";

  private static final String  TAG_REGION = "region";

  private ADVERTISMENT_TYPE    type;

  private String               title;

  private String               region;

  /**
   * Keys match ignoring case and unknown keys are skipped. Only the deleted flag comes from the
   * JSON, and the edited and unread flags are passed back to update unchanged. The text is built
   * after endObject, when every field has been read.
   */
  public AdvertismentMessageData(JsonReader jsonReader) throws IOException {
    jsonReader.beginObject();
    String key;
    while (jsonReader.peek() != JsonToken.END_OBJECT) {
      key = jsonReader.nextName();
      if (key.equalsIgnoreCase(TAG_TITLE)) {
        title = jsonReader.nextString();
      } else if (key.equalsIgnoreCase(TAG_TYPE)) {
        type = ADVERTISMENT_TYPE.getTypeByName(jsonReader.nextString());
      } else if (key.equalsIgnoreCase(TAG_REGION)) {
        region = jsonReader.nextString();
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
    // Fills the adAddedEvent template with the title, the localized kind and the region, in that
    // order. It needs type to be set, which means the JSON must carry a "kind" key.
    setMessageText(R.string.adAddedEvent, title,
        stringManager.getStringByResID(type.getStringID()), region);
  }

  public String getRegion() {
    return region;
  }

  public String getTitle() {
    return title;
  }

  public ADVERTISMENT_TYPE getType() {
    return type;
  }

  @Override
  public String getSourceText() {
    // Returns the formatted sentence, not the raw title.
    return getMessageText().toString();
  }

}
