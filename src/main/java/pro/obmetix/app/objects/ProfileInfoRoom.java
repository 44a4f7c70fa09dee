/*
 * A left-drawer entry for a room whose displayed text is picked from per-language titles whenever
 * the language changes.
 */
package pro.obmetix.app.objects;

import ctb.utils.com.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerChildren;

public class ProfileInfoRoom extends LeftDrawerChildren {

	/**
	 * Maps a language code to the room's title in that language.
	 */
	protected HashMap<String, String> roomTitles = new HashMap<String, String>();
	protected int roomID;

	public ProfileInfoRoom() {
		super("");
	}

	public ProfileInfoRoom(int roomID) {
		this();
		this.roomID = roomID;
	}

	/**
	 * Titles for a language already stored are overwritten.
	 */
	public void addTitlesToRoom(Map<String, String> titles) {
		roomTitles.putAll(titles);
	}

	/**
	 * A blank title for lang falls back to the "ru" title. If "ru" is also absent, the value from
	 * the map is passed on as it is.
	 */
	public void changeLanguage(String lang) {
		String title = roomTitles.get(lang);
		if (StringUtils.isBlank(title)) {
			title = roomTitles.get("ru"); // fall back to the Russian title
		}
		setText(title);
	}

	public String getRoomName() {
		return super.getText();
	}

	public int getRoomID() {
		return roomID;
	}

	public void setRoomID(int id) {
		roomID = id;
	}

}
