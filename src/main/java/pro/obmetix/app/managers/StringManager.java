/*
 * Supplies UI text, preferring strings saved per language over the app's bundled resources.
 * newInstance builds the single instance: it reads the saved locale through SettingsManager, loads
 * that language's saved strings into a SavedStringsObject, and starts GetCssForQuots to read
 * style.css from assets. getStringByResID maps a resource ID to its entry name and looks that up
 * in the saved strings, falling back to the resource; the setText and setHint helpers format that
 * text and push it into a CustomView. changeLanguage is the only path that reloads saved strings,
 * and saveServerStrings writes the in-memory set back under the current language.
 */
package pro.obmetix.app.managers;

import android.content.Context;
import android.content.res.Resources;

import ctb.utils.com.managers.AsyncTask;
import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.LogObject;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import pro.obmetix.app.objects.SavedStringsObject;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.interfaces.CustomView;

public class StringManager {
	/**
	 * Strings for currentLanguage, read from settings by readSavedStrings on each language change.
	 */
	private SavedStringsObject serverStrings;
	private static StringManager instance;
	private Context context;
	private Resources resources;
	private String packageName;
	private String currentLanguage;
	private SettingsManager settingsManager;
	/**
	 * CSS text from assets; it is assigned only by GetCssForQuots.onPostExecute and is null before
	 * that and if reading failed.
	 */
	private String cssForQuots;
	
	private StringManager(Context context){
		this.context = context;
		resources = context.getResources();
		packageName = context.getPackageName();
		settingsManager = SettingsManager.getInstance(context);
		new GetCssForQuots().startTaskInParalell();
		changeLocale();
	}
	
	/**
	 * Only the first call's context is used; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static StringManager newInstance(Context context){
		if (instance == null){
			instance = new StringManager(context);
		}
		return instance;
	}
	
	/**
	 * Throws NullPointerException until newInstance has run, so newInstance must be called before
	 * any use.
	 */
	public static StringManager getInstance(){
		if (instance == null){
			throw new NullPointerException("call newInstance method first");
		}
		return instance;
	}
	
	/**
	 * Passes the device's current language code, such as "en", to SettingsManager.getLocale; what
	 * language that yields is decided there.
	 */
	public void changeLocale(){
		changeLanguage(settingsManager.getLocale(resources.getConfiguration().locale.getLanguage()));
	}
	
	/**
	 * When the new language equals the current one, ignoring case ("EN" vs "en"), it only logs and
	 * returns false. Otherwise it stores and persists the language, reloads the saved strings, and
	 * returns true. The first call always changes, since currentLanguage starts null.
	 */
	public boolean changeLanguage(String newLanguage){
		boolean languageChanged = false;
		if (currentLanguage != null && currentLanguage.equalsIgnoreCase(newLanguage)){
			AppLogs.getInstance(Constants.MAX_APP_LOGS_LIST).writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "changeLang will return false " + currentLanguage + "/" + newLanguage));
		}else{
			currentLanguage = newLanguage;
			settingsManager.saveLocale(currentLanguage);
			readSavedStrings();
			languageChanged = true;
		}
		return languageChanged;
	}
	
	private void readSavedStrings(){
		try {
			String ssString = settingsManager.getSavedStringsByLanguage(currentLanguage);
			JSONObject ssJson = null;
			// A missing saved string leaves ssJson null, and that null is passed on to
			// newSavedStringFromJSON.
			if (ssString != null){
				ssJson = new JSONObject(ssString);
			}
			serverStrings = SavedStringsObject.newSavedStringFromJSON(ssJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void saveServerStrings(){
		try {
			// Stores the current in-memory set under currentLanguage, so a language must have been
			// loaded first.
			settingsManager.saveStrings(currentLanguage, serverStrings.toJSON().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param resID
	 * @return - value from server or the string from resources
	 */
	public String getStringByResID(int resID){
		String textFromServer = null;
		if (serverStrings != null){
			// Saved strings are keyed by the resource entry name, for example R.string.app_title
			// becomes "app_title"; a null lookup falls through to the bundled resource.
			String stringIDByResID = resources.getResourceEntryName(resID);
			textFromServer = serverStrings.getStringValue(stringIDByResID);
		}
		if (textFromServer == null){
			textFromServer = resources.getString(resID);
		}
		return textFromServer;
	}
	
	/**
	 * Resolves the text by resource ID, then formats it with String.format, so the text's
	 * specifiers such as %1$s must match params.
	 */
	public void setTextToView(CustomView stringViewer, int resID, Object... params){
		setTextToView(stringViewer, getStringByResID(resID), params);
	}
	
	public void setTextToView(CustomView stringViewer, String stringFromServerFormatted, Object... params){
		if (stringViewer != null){
			// Formatting runs even with no params, so a literal percent sign in the text must be
			// written "%%". A null view is ignored.
			String text = String.format(stringFromServerFormatted, params);
			stringViewer.setText(text);
		}
	}
	
	/**
	 * Same lookup and formatting as setTextToView, but the result is set as the view's hint.
	 */
	public void setHintTextToView(CustomView stringViewer, int resID, Object... params){
		setHintTextToView(stringViewer, getStringByResID(resID), params);
	}
	
	public void setHintTextToView(CustomView stringViewer, String stringFromServerFormatted, Object... params){
		if (stringViewer != null){
			String text = String.format(stringFromServerFormatted, params);
			stringViewer.setHint(text);
		}
	}
	
	public CharSequence getQuotedText(String messageTextString){
		StringBuilder sb = new StringBuilder();
		// Builds an XHTML document with the assets CSS in its style block; the message is inserted
		// without escaping, so it must already be valid markup.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");
		sb.append("<style>").append(cssForQuots).append("</style>");
		sb.append("</head><body>");
		sb.append(messageTextString);
		sb.append("</body></html>");
		return sb.toString();
	}
	
	public int getResIdentifier(String resourceId, String location){
		// The location argument is the resource type, such as "string" or "drawable"; Android
		// returns 0 when no resource by that name exists in this package.
		return resources.getIdentifier(resourceId, location, packageName);
	}
	
	public String getCurrentLanguage(){
		return currentLanguage;
	}
	
	public SavedStringsObject getSavedStrings(){
		return serverStrings;
	}
	
	/**
	 * doInBackground reads the CSS file from assets and onPostExecute stores it in cssForQuots.
	 */
	class GetCssForQuots extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			String textStringsRaw = null;
			try {
				InputStream cssStream = context.getAssets().open("style.css");
				byte [] cssBytes = Utils.processResponse(cssStream);
				// The bytes are decoded with the platform default charset; a failed open or read
				// returns null.
				textStringsRaw = new String(cssBytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return textStringsRaw;
		}
		
		@Override
		protected void onPostExecute(String result) {
			cssForQuots = result;
		}
		
	}
}
