/*
 * A ProfileInfoRoom shown in the left drawer. It adds a selection flag, a growing list of
 * recommended search words and an optional custom title that replaces the inherited text. Rooms
 * are equal and hash by room ID alone.
 */
package pro.obmetix.app.objects.adapters.leftdrawer;

import ctb.utils.com.utils.StringUtils;

import java.util.ArrayList;

import pro.obmetix.app.objects.NoDublicatingArrayList;
import pro.obmetix.app.objects.ProfileInfoRoom;

public class LeftDrawerRoom extends ProfileInfoRoom {

  private boolean                      isSelected;

  private NoDublicatingArrayList<String> recomendedSearchWords = new NoDublicatingArrayList<String>();

  private String                         customTitle;

  public boolean isSelected() {
    return isSelected;
  }

  public void setSelected(boolean selected) {
    this.isSelected = selected;
  }

  /**
   * Returns the field itself rather than a copy, so changes a caller makes show up in this room.
   */
  public ArrayList<String> getRecomendedSearchWords() {
    return recomendedSearchWords;
  }

  public void addRecomendedSearchWords(ArrayList<String> recomendedSearchWords) {
    this.recomendedSearchWords.addAll(recomendedSearchWords);
  }

  public void setCustomTitle(String customTitle) {
    this.customTitle = customTitle;
  }

  @Override
  public String getText() {
    // The custom title is shown only when StringUtils.isNotBlank accepts it; otherwise the
    // inherited text is used.
    return StringUtils.isNotBlank(customTitle) ? customTitle : super.getText();
  }

  @Override
  public boolean equals(Object o) {
    // Compares room IDs only, which keeps it consistent with hashCode. Selection state, search
    // words and custom title never affect equality.
    return o != null && (o instanceof LeftDrawerRoom)
        && (((LeftDrawerRoom) o).getRoomID() == roomID);
  }

  @Override
  public int hashCode() {
    return roomID;
  }
}
