/*
 * A quote parsed from XML SAX attributes. The quoted text is supplied separately through
 * setMessageText.
 */
package pro.obmetix.app.objects;

import org.xml.sax.Attributes;

public class QuotedText {

	private String messageText;
	private int authorID;
	private String authorName;
	private long timeStamp;

	private static final String ATT_NAME_AUTHOR = "authorname";
	private static final String ATT_NAME_TIME_STAMP = "timestamp";

	/**
	 * Long.parseLong throws NumberFormatException when the timestamp attribute is missing or not a
	 * whole number. authorID is not read from the attributes.
	 */
	public QuotedText(Attributes attr) {
		authorName = attr.getValue(ATT_NAME_AUTHOR);
		timeStamp = Long.parseLong(attr.getValue(ATT_NAME_TIME_STAMP));
	}

	public void setMessageText(String str) {
		messageText = str;
	}

	public String getMessageText() {
		return messageText;
	}

	public int getAuthorID() {
		return authorID;
	}

	public String getAuthorName() {
		return authorName;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Two quotes are equal when their hashCode, the authorID alone, matches. Only a quote can
	 * equal a quote.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof QuotedText && o.hashCode() == hashCode();
	}

	@Override
	public int hashCode() {
		return authorID;
	}
}
