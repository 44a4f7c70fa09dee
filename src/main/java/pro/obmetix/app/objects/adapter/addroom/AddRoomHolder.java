/*
 * An empty holder type with no fields or behaviour of its own.
 */
package pro.obmetix.app.objects.adapter.addroom;

public class AddRoomHolder {
}
