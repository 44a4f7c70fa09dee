/*
 * Lazily created singleton that wraps one SharedPreferences file. It stores the login, password,
 * per-language string blobs, locale, per-key notification counts, a GCM registration id and an app
 * version. Each write calls commit, which writes synchronously before returning. Most setters
 * delete the key instead of storing null, blank or zero, so the matching getter's default comes
 * back afterwards.
 */
package pro.obmetix.app.managers;

import android.content.Context;
import android.content.SharedPreferences;

import ctb.utils.com.utils.StringUtils;

public class SettingsManager {

	private static final String APP_NAME = "ObmeTix";

	private static final String KEY_LOGIN = APP_NAME + "LOGIN";
	private static final String KEY_PASSWORD = APP_NAME + "PASSWORD";
	/**
	 * For language "en" the key is "ObmeTixLANG_en", so each language keeps its own stored
	 * strings.
	 */
	private static final String KEY_SAVED_STRINGS = APP_NAME + "LANG_%1$s";
	private static final String LOCALE = APP_NAME + "savedLanguage";
	private static final String NOTIF_NUMBER = APP_NAME + "notifNumber";
	private static final String GCM_REG_ID = APP_NAME + "gcmRegID";
	private static final String SAVED_APP_VERSION = APP_NAME + "savedVersion";

	private SharedPreferences prefs;

	private static SettingsManager settingsManager;

	/**
	 * Every key shares the single private file "ObmeTixprefs".
	 */
	private SettingsManager(Context context) {
		prefs = context.getSharedPreferences(APP_NAME + "prefs", Context.MODE_PRIVATE);
	}

	/**
	 * Only the first caller's Context opens the file. The Context passed in later calls is
	 * ignored.
	 */
	public static synchronized SettingsManager getInstance(Context context) {
		if (settingsManager == null) {
			settingsManager = new SettingsManager(context);
		}
		return settingsManager;
	}

	public String getSavedLogin() {
		// A login that was never saved reads as an empty string, never null.
		return prefs.getString(KEY_LOGIN, new String());
	}

	public void saveLogin(String login) {
		prefs.edit().putString(KEY_LOGIN, login).commit();
	}

	public String getSavedPassowrd() {
		return prefs.getString(KEY_PASSWORD, new String());
	}

	/**
	 * Null deletes the key, so getSavedPassowrd returns the empty string again.
	 */
	public void savePassword(String password) {
		if (password == null) {
			prefs.edit().remove(KEY_PASSWORD).commit();
		}
		else {
			prefs.edit().putString(KEY_PASSWORD, password).commit();
		}
	}

	public String getSavedStringsByLanguage(String currentLanguage) {
		// Returns null when nothing was stored for that language.
		return prefs.getString(String.format(KEY_SAVED_STRINGS, currentLanguage), null);
	}

	public void saveStrings(String language, String jsonStirng) {
		if (jsonStirng == null) {
			prefs.edit().remove(String.format(KEY_SAVED_STRINGS, language)).commit();
		}
		else {
			prefs.edit().putString(String.format(KEY_SAVED_STRINGS, language), jsonStirng).commit();
		}
	}

	public void saveLocale(String loc) {
		// A blank value, as judged by StringUtils, removes the locale. After that getLocale
		// returns its argument.
		if (StringUtils.isBlank(loc)) {
			prefs.edit().remove(LOCALE).commit();
		}
		else {
			prefs.edit().putString(LOCALE, loc).commit();
		}
	}

	public String getLocale(String defaultLocale) {
		return prefs.getString(LOCALE, defaultLocale);
	}

	public void saveNotifNumber(String string, int number) {
		// A blank suffix is ignored. Otherwise the key is "ObmeTixnotifNumber" plus the suffix,
		// e.g. "ObmeTixnotifNumberchat".
		if (!StringUtils.isBlank(string)) {
			// Zero is stored as an absent key. getNotifNumber reads 0 in both cases.
			if (number == 0) {
				prefs.edit().remove(NOTIF_NUMBER.concat(string)).commit();
			}
			else {
				prefs.edit().putInt(NOTIF_NUMBER.concat(string), number).commit();
			}
		}
	}

	public int getNotifNumber(String string) {
		return prefs.getInt(NOTIF_NUMBER.concat(string), 0);
	}

	public void saveGCMRegID(String regID) {
		if (StringUtils.isBlank(regID)) {
			prefs.edit().remove(GCM_REG_ID).commit();
		}
		else {
			prefs.edit().putString(GCM_REG_ID, regID).commit();
		}
	}

	public String getSavedGCMRegID() {
		return prefs.getString(GCM_REG_ID, new String());
	}

	/**
	 * Zero deletes the key instead of storing it.
	 */
	public void saveAppVersion(int number) {
		if (number == 0) {
			prefs.edit().remove(SAVED_APP_VERSION).commit();
		}
		else {
			prefs.edit().putInt(SAVED_APP_VERSION, number).commit();
		}
	}
	
	public int getSavedAppVersion() {
		// Integer.MIN_VALUE marks that no version was saved, since a stored version is never 0.
		return prefs.getInt(SAVED_APP_VERSION, Integer.MIN_VALUE);
	}

}
