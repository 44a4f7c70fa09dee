/*
 * An immutable pair of a string resource ID and a boolean flag, both set once in the constructor
 * and only read afterwards.
 */
package pro.obmetix.app.objects.adapter.addrooms;

public class RootViewGroup {

  private int     stringResId;

  private boolean userBranches;

  public RootViewGroup(int resId, boolean userRooms) {
    stringResId = resId;
    userBranches = userRooms;
  }

  public int getStringResId() {
    return stringResId;
  }

  public boolean isUserBranches() {
    return userBranches;
  }
}
