/*
 * Keeps purchases not yet consumed in an in-memory set and, after each change, rewrites the whole
 * set as encrypted JSON into a per-user preferences file. init must run before adding, removing or
 * reading, since it creates the set and opens the preferences. Nothing here reads stored data back
 * into the set.
 */
package iabs;

import android.content.Context;
import android.content.SharedPreferences;

import ctb.utils.com.exceptions.CryptOperationException;
import ctb.utils.com.managers.CryptingManager;

import iabs.interfaces.IABPurchase;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnconsumedPurchasesController<T extends IABPurchase> {

	public static final String	ID	= "IMAGE_ID";

	public static final String	DATA	= "NOT_CONSUMED_IAB_DATA";

	private Set<T>	purchaseMaping;

	private Context					context;

	private SharedPreferences		sharedPrefs;

	private SecretKeySpec			key;

	/**
	 * 
	 * @param context
	 */
	public UnconsumedPurchasesController(Context context) {
		this.context = context;
		key = new SecretKeySpec("AES_KEY_16_CHARS".getBytes(), "AES");

	}

	/**
	 * A repeated call saves and empties the current set. The preferences opened by the first call
	 * stay in use even if userID differs.
	 */
	public void init(String userID) {
		if (purchaseMaping != null) {
			savePurchases();
			purchaseMaping.clear();
		} else {
			purchaseMaping = new HashSet<T>();
		}
		if (sharedPrefs == null) {
			sharedPrefs = context.getSharedPreferences(userID, Context.MODE_PRIVATE);
		}
	}

	public void savePurchases() {

		// An empty set removes the stored entry instead of writing an empty array. On a JSON or
		// encryption error nothing is written and the previous value stays.
		if (purchaseMaping != null && purchaseMaping.size() != 0) {
			try {
				JSONArray jsArray = new JSONArray();
				Iterator<T> iterator = purchaseMaping.iterator();
				while (iterator.hasNext()) {
					T purchase = iterator.next();
					JSONObject js = purchase.toJSONObject();
					js.put(ID, key);
					jsArray.put(js);
				}
				saveUncosumedPurchases(CryptingManager.getInstace().encodeData(key, jsArray.toString().getBytes()));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (CryptOperationException e) {
				e.printStackTrace();
			}
		} else {
			saveUncosumedPurchases(null);
		}
	}

	public void addPurchase(Integer imageID, T purchase) {
		// The set keeps equal purchases only once, but it is saved again either way.
		purchaseMaping.add(purchase);

		savePurchases();
	}

	/**
	 * Saves only when a match was removed; false means no equal purchase was present.
	 */
	public boolean removePurchase(T purchase) {

		boolean removed = false;

		Iterator<T> iterator = purchaseMaping.iterator();
		while (iterator.hasNext()) {
			T p = iterator.next();
			if (p.equals(purchase)) {
				iterator.remove();
				savePurchases();
				removed = true;

				break;
			}

		}
		return removed;
	}

	/**
	 * key is a 1-based position in the set's iteration order, not an id. Key 1 returns the first
	 * element; key 0, or anything above the size, returns null. HashSet order can change as the
	 * set changes.
	 */
	public T getPurchase(int key) {
		int i = 0;
		Iterator<T> iterator = purchaseMaping.iterator();
		T result = null;
		while (iterator.hasNext()) {
			i++;
			T purchase = iterator.next();
			if (i == key) {
				result = purchase;
				break;
			}
		}
		return result;
	}

	public void clear() {
		purchaseMaping.clear();
		saveUncosumedPurchases(null);
	}

	public int getTotalPurchases() {
		return purchaseMaping.size();
	}

	public String getUncosumedPurchasesString() {
		return sharedPrefs.getString(DATA, null);
	}

	/**
	 * @param mapingAsString
	 *            encoded maping object or null to clear object
	 */
	private void saveUncosumedPurchases(String mapingAsString) {
		// Does nothing before init has opened the preferences; commit writes synchronously.
		if (sharedPrefs != null) {
			if (mapingAsString == null) {
				sharedPrefs.edit().remove(DATA).commit();
			} else {
				sharedPrefs.edit().putString(DATA, mapingAsString).commit();
			}
		}
	}

	/**
	 * Returns the live set, so changes made through it are not saved until savePurchases runs.
	 */
	public Set<T> getPurchaseMaping() {
		return purchaseMaping;
	}

	public SecretKeySpec getKey() {
		return key;
	}
}
