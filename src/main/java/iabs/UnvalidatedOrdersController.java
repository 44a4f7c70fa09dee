/*
 * Tracks purchases awaiting validation in a SparseArray keyed by integer image id, and stores them
 * as encrypted JSON in a per-user preferences file. Each saved object carries its id under ID, and
 * an empty map removes the stored entry. init must run first to create the map and open the
 * preferences; only hasOrder creates the map on its own.
 */
package iabs;

import static ctb.utils.com.utils.UtilsAPI.logI;
import static ctb.utils.com.utils.UtilsAPI.prepareLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import ctb.utils.com.exceptions.CryptOperationException;
import ctb.utils.com.managers.CryptingManager;

import iabs.interfaces.IABPurchase;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! DO NOT USE WITHOUT KEY ITS SERIOUS ORDER VALIDATION !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
 */
public class UnvalidatedOrdersController<T extends IABPurchase> {

	public static final String			ID				= "IMAGE_ID";

	private static final String			DATA			= "NOT_VALID_IAB_DATA";

	private SparseArray<T>		purchaseMaping;

	private Context						context;

	private static final boolean		showLogs		= false;

	private SharedPreferences			sharedPrefs;

	private SecretKeySpec				key;

	/**
	 * 
	 * @param context
	 */
	public UnvalidatedOrdersController(Context context) {
		this.context = context;
		key = new SecretKeySpec("AES_KEY_16_CHARS".getBytes(), "AES");

	}

	/**
	 * A repeated init saves and empties the map but keeps the preferences opened by the first
	 * call.
	 */
	public void init(String userID) {
		if (purchaseMaping != null) {
			savePurchases();
			purchaseMaping.clear();
		} else {
			purchaseMaping = new SparseArray<T>();
		}
		if (sharedPrefs == null) {
			sharedPrefs = context.getSharedPreferences(userID, Context.MODE_PRIVATE);
		}
	}

	public void savePurchases() {
		logI(showLogs, prepareLog(getClass(), "savePurchases " + toString()));
		if (purchaseMaping != null && purchaseMaping.size() != 0) {
			try {
				JSONArray jsArray = new JSONArray();
				for (int i = 0, size = purchaseMaping.size(); i < size; i++) {
					// Inside the loop this int key hides the SecretKeySpec field. encodeData below
					// sits outside the loop, so it uses the field.
					int key = purchaseMaping.keyAt(i);
					T purchase = purchaseMaping.get(key);
					JSONObject js = purchase.toJSONObject();
					js.put(ID, key);
					jsArray.put(js);
				}
				saveUnvalidatedPurchases(CryptingManager.getInstace().encodeData(key, jsArray.toString().getBytes()));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (CryptOperationException e) {
				e.printStackTrace();
			}
		} else {
			saveUnvalidatedPurchases(null);
		}
	}

	/**
	 * @param mapingAsString
	 *            encoded maping object or null to clear object
	 */
	private void saveUnvalidatedPurchases(String mapingAsString) {
		logI(showLogs, prepareLog(getClass(), "saveUnvalidatedPurchases " + mapingAsString + " share " + sharedPrefs));
		// Does nothing before init; commit writes synchronously.
		if (sharedPrefs != null) {
			if (mapingAsString == null) {
				sharedPrefs.edit().remove(DATA).commit();
			} else {
				sharedPrefs.edit().putString(DATA, mapingAsString).commit();
			}
		}
	}

	/**
	 * put replaces any earlier purchase stored under the same image id.
	 */
	public void addPurchase(Integer imageID, T purchase) {
		purchaseMaping.put(imageID, purchase);
		logI(showLogs, prepareLog(getClass(), "after add " + toString()));
		savePurchases();
	}

	/**
	 * id stays -1 when no equal purchase is found, which removePurchase(int) turns into false.
	 */
	public boolean removePurchase(T purchase) {
		int id = -1;
		for (int i = 0, size = purchaseMaping.size(); i < size; i++) {
			int key = purchaseMaping.keyAt(i);
			T p = purchaseMaping.get(key);
			if (p.equals(purchase)) {
				id = key;
				break;
			}

		}
		savePurchases();
		return removePurchase(id);
	}

	/**
	 * Any non-negative id returns true, even one that is not in the map. The change stays in
	 * memory until savePurchases runs.
	 */
	public boolean removePurchase(int imageID) {
		boolean result = false;
		if (imageID >= 0) {
			purchaseMaping.remove(imageID);
			result = true;
		}
		return result;
	}

	/**
	 * Returns null for an id that is not in the map.
	 */
	public T getPurchase(int key) {
		return purchaseMaping.get(key);
	}

	/**
	 * Can be called before init, because the map is created here. For example, with keys 3 and 7,
	 * hasOrder(7) is true and hasOrder(5) is false.
	 */
	public boolean hasOrder(int imageID) {
		logI(showLogs, prepareLog(getClass(), "data " + toString() + " / " + imageID));
		boolean hasOrder = false;
		if (purchaseMaping == null) {
			purchaseMaping = new SparseArray<T>();
		}
		for (int i = 0, size = purchaseMaping.size(); i < size; i++) {
			int key = purchaseMaping.keyAt(i);
			if (key == imageID) {
				T value = purchaseMaping.get(key);

				if (value != null) {
					hasOrder = true;
				}
				logI(showLogs,
						prepareLog(getClass(),
								"value " + value + " / " + purchaseMaping.get(imageID) + " / " + hasOrder));
				break;
			}
		}
		return hasOrder;
	}

	public void clear() {
		purchaseMaping.clear();
		saveUnvalidatedPurchases(null);
	}

	public int getTotalPurchases() {
		return purchaseMaping.size();
	}

	public String getUnvalidatedPurchasesString() {
		return sharedPrefs.getString(DATA, null);
	}

	public SparseArray<T> getPurchaseMaping() {
		return purchaseMaping;
	}

	public SecretKeySpec getKey() {
		return key;
	}

	/**
	 * Lists only the image ids, e.g. [3,7], for this class's log lines.
	 */
	@Override
	public String toString() {
		JSONArray jsArray = new JSONArray();
		if (purchaseMaping != null) {
			for (int i = 0; i < purchaseMaping.size(); i++) {
				jsArray.put(purchaseMaping.keyAt(i));
			}
		}
		return jsArray.toString();
	}
}
