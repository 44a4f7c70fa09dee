/*
 * Holds a room's id, name and child IDs; only a no-argument constructor exists and no code here
 * assigns the fields, so they stay 0 or null unless filled elsewhere.
 */
package pro.obmetix.app.objects;

import java.util.ArrayList;

public class AddRoomObject {
	private int id;
	private ArrayList<Integer> children;
	private String name;
	public AddRoomObject() {
		
	}
	
	public int getId(){
		return id;
	}
	
	public ArrayList<Integer> getChildren(){
		return children;
	}
	
	public String getName(){
		return name;
	}
}
