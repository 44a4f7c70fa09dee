/*
 * Lazily created singleton holding two case-insensitive patterns for quote tags. They are compiled
 * once, when the instance is made, and then shared by every caller.
 */
package pro.obmetix.app.util;

import java.util.regex.Pattern;

/**
 * The compiled patterns of the quote markup, compiled once.
 */
public class RegularExpresionsManager {

	private static RegularExpresionsManager instance;

	/**
	 * Allows spaces before the closing bracket, so "</quote>" and "</QUOTE >" both match.
	 */
	private final Pattern closeQuotPattern = Pattern.compile("</quote\\s*>", Pattern.CASE_INSENSITIVE);
	/**
	 * Needs at least one whitespace character after the tag name, so neither "<quote>" nor
	 * "<quotes" matches.
	 */
	private final Pattern openQuotPattern = Pattern.compile("<quote\\s+", Pattern.CASE_INSENSITIVE);

	private RegularExpresionsManager() {
	}

	/**
	 * Synchronized so two threads cannot each create an instance.
	 */
	public static synchronized RegularExpresionsManager getInstance() {
		if (instance == null) {
			instance = new RegularExpresionsManager();
		}
		return instance;
	}

	/**
	 * Matches a closing quote tag.
	 */
	public Pattern getCloseQuotPattern() {
		return closeQuotPattern;
	}

	/**
	 * Matches the start of an opening quote tag up to its attributes.
	 */
	public Pattern getOpenQuotPattern() {
		return openQuotPattern;
	}
}
