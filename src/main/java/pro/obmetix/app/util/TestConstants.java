/*
 * Holds one sample chat message as JSON text for checking message parsing by hand. The private
 * constructor prevents instances.
 */
package pro.obmetix.app.util;

/**
 * Sample data for trying the message parsing by hand.
 */
public class TestConstants {

	public static final String MESSAGES_JSON = "{\"id\":1,\"itemType\":\"ChatMessage\",\"userId\":1,\"createdDate\":\"2016-01-20T16:07:35Z\",\"data\":{\"htmlText\":\"<xmsg>Hello<br/>world</xmsg>\",\"edited\":false,\"isDeleted\":false,\"isUnread\":false}}";

	private TestConstants() {
	}
}
