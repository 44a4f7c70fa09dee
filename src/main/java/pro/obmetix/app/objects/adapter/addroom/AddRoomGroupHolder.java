/*
 * A holder that takes a view but keeps nothing from it, so constructing it has no effect.
 */
package pro.obmetix.app.objects.adapter.addroom;

import android.view.View;

public class AddRoomGroupHolder {

  public AddRoomGroupHolder(View view) {
  }

}
