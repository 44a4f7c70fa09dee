/*
 * Describes one alert dialog button: the string resource ID of its label, its click listener, and
 * which dialog slot (positive, negative or neutral) it takes. The two-argument constructor puts
 * the button in the POSITIVE_BUTTON slot.
 */
package pro.obmetix.app.objects;

import android.content.DialogInterface.OnClickListener;

import pro.obmetix.app.objects.AlertDialogObject.BUTTONS_TYPE;

public class AlertButtonObject {
	
	private OnClickListener buttonClickListener;
	/**
	 * String resource ID of the label, not the label text itself.
	 */
	private int buttonNameId;
	private BUTTONS_TYPE buttonType;
	
	public AlertButtonObject(int buttonNameId, OnClickListener buttonClickListener){
		this(BUTTONS_TYPE.POSITIVE_BUTTON, buttonNameId, buttonClickListener);
	}
	
	public AlertButtonObject(BUTTONS_TYPE buttonType, int buttonNameId, OnClickListener buttonClickListener){
		this.buttonClickListener = buttonClickListener;
		this.buttonNameId = buttonNameId;
		this.buttonType = buttonType;
	}
	
	public OnClickListener getButtonClickListener(){
		return buttonClickListener;
	}
	
	public int getButtonNameId(){
		return buttonNameId;
	}
	
	public BUTTONS_TYPE getButtonType(){
		return buttonType;
	}

}
