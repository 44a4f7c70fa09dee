/*
 * Tests how ServerMessage reads a JSON item from an Android JsonReader into a typed message: item
 * type, id, author, date, and a payload object that gives the readable text. It also tests that
 * the natural order sorts messages oldest first. The test class is itself the interaction listener
 * and hands back a new RoomUser for any id, so parsing needs no user list. Items are built as
 * strings with item() and read one by one from an open array. The checks include a data object
 * that comes before its type and a private message with no type.
 */
package pro.obmetix.app.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.messagedata.ChatMessageData;
import pro.obmetix.app.objects.messagedata.MessageData;

@RunWith(RobolectricTestRunner.class)
public class ServerMessageTest implements ServerMessage.ServerMessageInteractionListener {

	/**
	 * Any id gives a fresh RoomUser with that id, so getUser().getUserID() shows which userId the
	 * JSON carried.
	 */
	@Override
	public RoomUser getUserById(int userID) {
		return new RoomUser(false, userID);
	}

	@Override
	public RoomUser getUserById(int userID, boolean addToParticipants) {
		return new RoomUser(addToParticipants, userID);
	}

	/**
	 * userId is 100 + id, and the second past 16:07 is 10 + second, so item(1, ..., 20, ...) has
	 * userId 101 at 16:07:30Z. The unknown field holds nested values that parsing has to skip.
	 */
	private static String item(int id, String type, int second, String data) {
		return "{\"id\":" + id + ",\"itemType\":\"" + type + "\",\"userId\":" + (100 + id)
				+ ",\"createdDate\":\"2016-01-20T16:07:" + (10 + second) + "Z\",\"unknown\":[1,{\"a\":null}],\"data\":" + data + "}";
	}

	@Test
	public void parsesEachItemTypeThroughItsPayloadClassInDateOrder() throws Exception {
		StringManager.newInstance(RuntimeEnvironment.getApplication());
		String[] types = { "Advertisment", "BlackListEntry", "Company", "FeedBackEntry", "Goods", "Job", "UserFile", "UserVideo" };
		String[] payloads = {
				"{\"title\":\"W0\",\"kind\":\"SELL\",\"region\":\"Omsk\",\"isDeleted\":false}",
				"{\"title\":\"W1\"}",
				"{\"fullName\":\"W2\"}",
				"{\"text\":\"W3\"}",
				"{\"title\":\"W4\",\"region\":\"Omsk\",\"priceValue\":12.5,\"priceUnit\":\"Item\",\"currencyCode\":\"EUR\",\"isAvailable\":true}",
				"{\"position\":\"W5\",\"company\":\"Acme\"}",
				"{\"description\":\"W6\",\"originalFileName\":\"cv.pdf\",\"category\":\"PRICELIST\",\"region\":\"Omsk\"}",
				"{\"name\":\"W7\"}" };
		StringBuilder json = new StringBuilder("[");
		// Type i gets id i + 1 and second 20 - i, so later types are older: id 1 at :30 down to id
		// 8 at :23.
		for (int i = 0; i < types.length; i++) {
			json.append(item(i + 1, types[i], 20 - i, payloads[i])).append(',');
		}
		// "data" before "itemType" is kept until the type is known
		json.append("{\"data\":{\"title\":\"W8\",\"isDeleted\":true},\"id\":9,\"itemType\":\"Forum\",\"userId\":109,\"createdDate\":\"2016-01-20T16:07:10Z\"},");
		// Chat messages use second 0, which puts them at :10, the same second as the Forum item.
		json.append(item(10, "ChatMessage", 0, "{\"htmlText\":\"<xmsg>Hello<br/>world</xmsg>\",\"edited\":true,\"isDeleted\":false,\"isUnread\":true}")).append(',');
		json.append(item(11, "ChatMessage", 0, "{\"htmlText\":\"<xmsg><quote authorname=\\\"Ivan\\\" timestamp=\\\"1453306055\\\">old</quote>reply</xmsg>\"}")).append(',');
		json.append(item(12, "ChatMessage", 0, "{\"htmlText\":\"<xmsg><fileTransfer id=\\\"3\\\" file=\\\"a.jpg\\\" filelength=\\\"10\\\" isimage=\\\"true\\\">http://h/a.jpg</fileTransfer></xmsg>\"}"));
		json.append(']');

		List<ServerMessage> messages = new ArrayList<ServerMessage>();
		JsonReader reader = new JsonReader(new StringReader(json.toString()));
		reader.beginArray();
		while (reader.hasNext()) {
			// Each constructor call consumes exactly one object, which keeps the loop in step with
			// the array.
			messages.add(new ServerMessage(reader, false, this));
		}
		reader.endArray();

		assertEquals(12, messages.size());
		for (int i = 0; i < 9; i++) {
			ServerMessage m = messages.get(i);
			assertEquals(i == 8 ? "Forum" : types[i], m.getMessageType().name());
			assertEquals(i + 1, m.getItemId());
			// 101 + i is item()'s 100 + id with id = i + 1.
			assertEquals(101 + i, m.getUser().getUserID());
			assertTrue(m.hasUserInfo());
			// The payload's class name begins with the type name, which shows that the type chose
			// the class.
			assertTrue(m.getSpecialData().getClass().getSimpleName().startsWith(m.getMessageType().name()));
			assertTrue(m.getSpecialData().getMessageText().toString(), m.getSpecialData().getMessageText().toString().contains("W" + i));
		}
		assertTrue(messages.get(8).getSpecialData().isDeleted());
		ChatMessageData plain = (ChatMessageData) messages.get(9).getSpecialData();
		assertEquals(ServerMessage.MESSAGE_TYPE.ChatMessage, messages.get(9).getMessageType());
		assertEquals(ChatMessageData.CHAT_MESSAGE_TYPE.CHAT_MESSAGE, plain.getType());
		// The xmsg wrapper is dropped and <br/> becomes a newline.
		assertEquals("Hello\nworld", plain.getMessageText().toString());
		assertTrue(plain.isEdited() && plain.isUnread());
		ChatMessageData quote = (ChatMessageData) messages.get(10).getSpecialData();
		assertEquals(ChatMessageData.CHAT_MESSAGE_TYPE.QUOTE_MESSAGE, quote.getType());
		assertTrue(quote.getMessageText().toString().contains("Ivan"));
		ChatMessageData file = (ChatMessageData) messages.get(11).getSpecialData();
		assertEquals(ChatMessageData.CHAT_MESSAGE_TYPE.ATTACHMENT_MESSAGE, file.getType());
		assertEquals("http://h/a.jpg", file.getAttachment().getFileLink());
		// Item 1 was stamped 16:07:30Z.
		assertEquals(1453306050000L, messages.get(0).getCreatedDate().getTime());

		// oldest first: by date, then by id for the same second
		Collections.sort(messages);
		// Items 9 to 12 share 16:07:10 and fall back to id order; items 8 down to 1 follow, from
		// :23 up to :30.
		int[] order = { 9, 10, 11, 12, 8, 7, 6, 5, 4, 3, 2, 1 };
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], messages.get(i).getItemId());
		}

		// a private message without a type is a chat message
		MessageData pm = new ServerMessage(new JsonReader(new StringReader(
				"{\"id\":5,\"interlocutorId\":3,\"userId\":4,\"createdDate\":\"2016-01-20T16:07:35Z\",\"data\":{\"htmlText\":\"<xmsg>Hi</xmsg>\"}}")), true, this).getSpecialData();
		assertEquals("Hi", pm.getMessageText().toString());
	}

	private ServerMessage parse(String json) throws Exception {
		return new ServerMessage(new JsonReader(new StringReader(json)), false, this);
	}

	@Test
	public void goodsAndFileEventsWithoutUnitCurrencyOrCategoryReadAsUnknownOnes() throws Exception {
		StringManager.newInstance(RuntimeEnvironment.getApplication());
		MessageData goods = parse(item(1, "Goods", 0, "{\"title\":\"Bricks\",\"region\":\"Omsk\",\"priceValue\":10}")).getSpecialData();
		// With no priceUnit or currencyCode the text falls back to RUB and a generic unit, and 10
		// prints as 10.0.
		assertEquals("New goods \"Bricks\": 10.0 RUB\\unit, region Omsk", goods.getMessageText().toString());
		MessageData file = parse(item(2, "UserFile", 0, "{\"description\":\"My CV\",\"region\":\"Omsk\"}")).getSpecialData();
		// With no category the file reads as a CV.
		assertEquals("New CV \"My CV\"", file.getMessageText().toString());
	}

	@Test
	public void twoQuotesInARowEachKeepTheirOwnAuthor() throws Exception {
		StringManager.newInstance(RuntimeEnvironment.getApplication());
		ChatMessageData quotes = (ChatMessageData) parse(item(1, "ChatMessage", 0, "{\"htmlText\":\"<xmsg>"
				+ "<quote authorname=\\\"Ivan\\\" timestamp=\\\"1453306055\\\">first</quote>"
				+ "<quote authorname=\\\"Anna\\\" timestamp=\\\"1453306056\\\">second</quote>reply</xmsg>\"}")).getSpecialData();
		String text = quotes.getMessageText().toString();
		// Each quote keeps its own author, checked through a From line for both.
		assertTrue(text, text.contains("From Ivan") && text.contains("From Anna"));
	}
}
