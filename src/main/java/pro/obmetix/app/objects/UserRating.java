/*
 * Holds four integer rating counters for a user. It can be filled by streaming a JSON object
 * through a JsonReader or from an already parsed JSONObject. toJSON writes it back out under the
 * same four keys, so its output can be read again by the JSONObject constructor.
 */
package pro.obmetix.app.objects;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * класс, описывающий рейтинг пользователя
 * 
 */
public class UserRating {

  private static final String TAG_contra      = "contra";

  private static final String TAG_pro         = "pro";

  private static final String TAG_thanks      = "thanks";

  private static final String TAG_trustLevel  = "trustLevel";

  private int                 negativeRating;

  private int                 positiveRating;

  private int                 thanksRating;

  private int                 trustRating;

  /**
   * Consumes exactly one JSON object. Keys are matched ignoring case, so "Pro" also fills
   * positiveRating. Unknown keys are skipped, and any absent key leaves its field at 0. A
   * non-numeric value under a known key makes nextInt throw.
   */
  public UserRating(JsonReader jsonReader) throws IOException {
    jsonReader.beginObject();

    String key;
    while (jsonReader.peek() != JsonToken.END_OBJECT) {
      key = jsonReader.nextName();
      if (key.equalsIgnoreCase(TAG_contra)) {
        negativeRating = jsonReader.nextInt();
      } else if (key.equalsIgnoreCase(TAG_pro)) {
        positiveRating = jsonReader.nextInt();
      } else if (key.equalsIgnoreCase(TAG_thanks)) {
        thanksRating = jsonReader.nextInt();
      } else if (key.equalsIgnoreCase(TAG_trustLevel)) {
        trustRating = jsonReader.nextInt();
      } else {
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
  }

  public UserRating(JSONObject jsonObject) {
    // optInt gives 0 for a missing or unconvertible value, so this constructor does not fail on
    // bad input. Unlike the streaming constructor, it matches keys exactly.
    negativeRating = jsonObject.optInt(TAG_contra);
    positiveRating = jsonObject.optInt(TAG_pro);
    thanksRating = jsonObject.optInt(TAG_thanks);
    trustRating = jsonObject.optInt(TAG_trustLevel);
  }

  public int getNegativeRating() {
    return negativeRating;
  }

  public int getPositiveRating() {
    return positiveRating;
  }

  public int getThanksRating() {
    return thanksRating;
  }

  public int getTrustRating() {
    return trustRating;
  }

  /**
   * Uses the same keys the constructors read, so a rating written here and read back gives the
   * same four values.
   */
  public JSONObject toJSON() throws JSONException {
    JSONObject jo = new JSONObject();

    jo.put(TAG_contra, negativeRating);
    jo.put(TAG_pro, positiveRating);
    jo.put(TAG_thanks, thanksRating);
    jo.put(TAG_trustLevel, trustRating);

    return jo;
  }
}
