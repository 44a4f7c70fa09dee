/*
 * An immutable drawer group that pairs an image resource ID with a title string, both fixed at
 * construction and exposed read-only.
 */
package pro.obmetix.app.objects.adapters.leftdrawer;

public class LeftDrawerGroup {

  private String text;

  private int    titleImageId;

  public LeftDrawerGroup(int titleImageId, String text) {
    this.titleImageId = titleImageId;
    this.text = text;
  }

  public int getTitleImageId() {
    return titleImageId;
  }

  public String getGroupTitle() {
    return text;
  }

}
