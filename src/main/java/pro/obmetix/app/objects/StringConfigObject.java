/*
 * Holds one language entry of the strings configuration. StringsConfiguration passes the language
 * key and a reader positioned at that key's value, and the constructor consumes the whole object.
 * getLangaugeFlagDrawable turns the ISO code into a resource name, and toString gives the picker
 * label.
 */
package pro.obmetix.app.objects;

import android.util.JsonReader;

import java.io.IOException;

import pro.obmetix.app.managers.StringManager;

/**
 * One language of the configuration: the version and the link of its strings file, and its name
 * as the language picker shows it.
 */
public class StringConfigObject {

	private static final String TAG_VERSION = "version";
	private static final String TAG_URL = "url";
	private static final String TAG_NAME = "name";

	private String languageISO;
	private String version;
	private String url;
	private String name;

	/**
	 * Keys match case-insensitively and unknown ones are skipped.
	 */
	StringConfigObject(String languageISO, JsonReader reader) throws IOException {
		this.languageISO = languageISO;
		// Everything up to endObject below is consumed here, so the caller's loop resumes at the
		// next language key.
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equalsIgnoreCase(TAG_VERSION)) {
				version = reader.nextString();
			} else if (key.equalsIgnoreCase(TAG_URL)) {
				url = reader.nextString();
			} else if (key.equalsIgnoreCase(TAG_NAME)) {
				name = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	public String getLanguageISO() {
		return languageISO;
	}

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The drawable flag_<language>, 0 when the app has none.
	 */
	public int getLangaugeFlagDrawable() {
		// Example: languageISO "ru" looks up the drawable named flag_ru.
		return StringManager.getInstance().getResIdentifier("flag_" + languageISO, "drawable");
	}

	/**
	 * The picker row shows this text.
	 */
	@Override
	public String toString() {
		// Falls back to the ISO code when the entry had no name key.
		return name != null ? name : languageISO;
	}
}
