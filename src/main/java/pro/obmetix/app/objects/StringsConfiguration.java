/*
 * Parses the languages object into a LinkedHashMap keyed by the codes as the server wrote them,
 * and StringConfigObject reads each value straight from the same reader. Lookups by code are
 * case-insensitive linear scans. Index positions follow insertion order, so they line up with a
 * list built by iterating getConfigurations.
 */
package pro.obmetix.app.objects;

import android.util.JsonReader;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The languages of the app configuration, keyed by ISO code in the order the server lists them:
 * {"ru":{"version":"1","url":"api/strings/ru","name":"Русский"},...}.
 */
public class StringsConfiguration {

	/**
	 * Insertion order is kept, which getIndexOfLanguage depends on. A repeated key replaces the
	 * value but keeps its first position.
	 */
	private LinkedHashMap<String, StringConfigObject> configurations = new LinkedHashMap<String, StringConfigObject>();

	public StringsConfiguration(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String language = reader.nextName();
			configurations.put(language, new StringConfigObject(language, reader));
		}
		reader.endObject();
	}

	/**
	 * Returns null for a language the configuration does not list.
	 */
	public StringConfigObject getConfigByLanguage(String languageISO) {
		for (Map.Entry<String, StringConfigObject> entry : configurations.entrySet()) {
			// Keys keep the server's case, so a plain get would miss "RU" when the key is "ru".
			if (entry.getKey().equalsIgnoreCase(languageISO)) {
				return entry.getValue();
			}
		}
		return null;
	}

	public Map<String, StringConfigObject> getConfigurations() {
		// Returns the map itself, so changes made through it change this configuration.
		return configurations;
	}

	/**
	 * The position of the language in the order of getConfigurations, or -1.
	 */
	public int getIndexOfLanguage(String languageISO) {
		int index = 0;
		for (String language : configurations.keySet()) {
			if (language.equalsIgnoreCase(languageISO)) {
				return index;
			}
			index++;
		}
		return -1;
	}
}
