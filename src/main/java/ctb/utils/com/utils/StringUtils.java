package ctb.utils.com.utils;

/**
 * Null-safe checks of strings.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/** True for null, "" and text made only of whitespace. */
	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	public static boolean isNotBlank(String text) {
		return !isBlank(text);
	}

	/** True for null and "". */
	public static boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static boolean isNull(String text) {
		return text == null;
	}
}
