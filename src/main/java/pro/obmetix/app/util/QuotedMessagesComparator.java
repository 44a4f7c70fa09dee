/*
 * Orders quotes by ascending getTimeStamp.
 */
package pro.obmetix.app.util;

import java.util.Comparator;

import pro.obmetix.app.objects.QuotedText;

/**
 * Quotes by time, oldest first, the order of their closing markers in nested quotes.
 */
public class QuotedMessagesComparator implements Comparator<QuotedText> {

	@Override
	public int compare(QuotedText lhs, QuotedText rhs) {
		// Equal times give 0, which leaves the order of those two quotes to the sort itself.
		return lhs.getTimeStamp() < rhs.getTimeStamp() ? -1 : (lhs.getTimeStamp() == rhs.getTimeStamp() ? 0 : 1);
	}
}
