/*
 * A left-drawer entry for a private conversation with one user, holding that user as a ShortUser
 * together with an unread message count. It is built either from a streamed JSON object or from a
 * bare user ID. In the second case only the ID is known until update fetches the profile over HTTP
 * and updateWithUser copies the company, name and position in and refreshes the displayed text.
 * The unread counter is changed only through synchronized methods. Equality and hashing both rest
 * on the user ID.
 */
package pro.obmetix.app.objects.adapters.leftdrawer;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;

import pro.obmetix.app.R;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.managers.MainUIHandler;
import pro.obmetix.app.objects.ShortUser;

public class LeftDrawerPMDialog extends LeftDrawerChildren {

  /**
   * Fired only after a successful fetch has been applied by update; failures never call it.
   */
  public interface LeftDrawerPMInteractionListener {
    void onPMInfoFetched();
  }

  private static final String TAG_PROFILE      = "profile";

  private static final String TAG_ID           = "id";

  private static final String TAG_USER_NAME    = "fullName";

  private static final String TAG_USER_COMPANY = "company";

  private static final String TAG_AVATAR_LINK  = "avatarUrl";

  private static final String TAG_UNREAD_COUNT = "unreadMessageCount";

  private int                 unreadCount;

  private ShortUser           user;

  /**
   * Passes empty text to the parent, and parseUser sets the real text once the "profile" object is
   * read. If no "profile" key appears, user stays null and hashCode falls back to the parent's
   * hashCode. Keys are matched case-sensitively here, unlike in the message data classes.
   */
  public LeftDrawerPMDialog(JsonReader jsonReader) throws IOException {
    super("");

    String key;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      key = jsonReader.nextName();
      if (key.equals(TAG_PROFILE)) {
        parseUser(jsonReader);
      } else if (key.equals(TAG_UNREAD_COUNT)) {
        unreadCount = jsonReader.nextInt();
      } else {
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
  }

  /**
   * Collects the fields into locals first, because ShortUser needs the ID at construction, and
   * missing fields stay 0 or null. updateUser is given the new user's own client ID and position,
   * so those keep whatever the ID-only constructor set. The string fields must hold JSON strings,
   * because nextString does not accept a JSON null.
   */
  private void parseUser(JsonReader jsonReader) throws IOException {
    String key = null;
    jsonReader.beginObject();
    int userId = 0;
    String userName = null;
    String company = null;
    String avatar = null;
    while (jsonReader.hasNext()) {
      key = jsonReader.nextName();
      if (key.equals(TAG_ID)) {
        userId = jsonReader.nextInt();
      } else if (key.equals(TAG_USER_NAME)) {
        userName = jsonReader.nextString();
      } else if (key.equals(TAG_USER_COMPANY)) {
        company = jsonReader.nextString();
      } else if (key.equals(TAG_AVATAR_LINK)) {
        avatar = jsonReader.nextString();
      } else {
        jsonReader.skipValue();
      }
    }
    user = new ShortUser(userId);
    user.updateUser(user.getClientID(), company, userName, user.getPosition(),
        userId);
    user.setAvatarLink(avatar);
    setText(user.getUserName());
    jsonReader.endObject();
  }

  /**
   * A placeholder entry that knows only the user ID, with zero unread messages and empty text
   * until update or updateWithUser fills in the name.
   */
  public LeftDrawerPMDialog(int userID) {
    super("");
    unreadCount = 0;

    user = new ShortUser(userID);
  }

  public int getUnreadCount() {
    return unreadCount;
  }

  /**
   * Adds the count as given with no bound, so a negative value lowers the counter.
   */
  public synchronized void addUnreadCount(int count) {
    unreadCount += count;
  }

  public synchronized void incUnreadCount() {
    unreadCount++;
  }

  public synchronized void resetUnreadCount() {
    unreadCount = 0;
  }

  public ShortUser getUser() {
    return user;
  }

  /**
   * Requests this user's profile asynchronously with the compat-version-2 header, and
   * parseResponse builds a ShortUser from the raw stream. On success the data is applied first and
   * the optional listener is notified afterwards. The failure, start and finish callbacks do
   * nothing, so on error the entry keeps its current data.
   */
  public void update(final LeftDrawerPMInteractionListener listener) {
    MAHttpClientManager.doGetAsync(MAHttpClientManager.getStringLink(
        R.string.no_translate_any_profile, String.valueOf(user.getUserID())),
        null, new MAJsonAsyncResponseHandler<ShortUser>(MainUIHandler.getInstance()) {

          @Override
          protected ShortUser parseResponse(InputStream rawJsonData)
              throws Throwable {
            return new ShortUser(rawJsonData);
          }

          @Override
          public void onSuccess(int statusCode, Header[] headers,
              ShortUser response) {
            updateWithUser(response);
            if (listener != null) listener.onPMInfoFetched();
          }

          @Override
          public void onFailure(int statusCode, Header[] headers,
              Throwable throwable, String failureMessage) {
          }

          @Override
          public void onTaskStart() {

          }

          @Override
          public void onTaskFinish() {

          }
        }, new HeadersManager.ADDITION_HEADER[] { HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2 });
  }

  /**
   * Takes the company, name and position from the fetched user but keeps this entry's own client
   * ID and user ID. Identity and hashCode therefore stay unchanged even if the response carries a
   * different ID.
   */
  public void updateWithUser(ShortUser shUser) {
    user.updateUser(user.getClientID(), shUser.getCompany(),
        shUser.getUserName(), shUser.getPosition(), user.getUserID());
    setText(user.getUserName());
  }

  /**
   * Only a dialog can equal a dialog, and then by hashCode alone, so it must stay consistent with
   * hashCode below. Two dialogs with the same user ID are equal.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof LeftDrawerPMDialog && this.hashCode() == o.hashCode();
  }

  @Override
  public int hashCode() {
    // The user ID is the hash, so two entries for user 42 both hash to 42 and are equal. The
    // fallback applies only while user is null.
    return user != null ? user.getUserID() : super.hashCode();
  }
}
