/*
 * Cancel settings for a dialog: whether the user may cancel it, and the listener called when they
 * do. The no-argument form gives a non-cancelable dialog with no listener.
 */
package pro.obmetix.app.objects;

import android.content.DialogInterface.OnCancelListener;

public class FreezerConfigObject {
	private boolean cancelable;
	private OnCancelListener dialogCancelListener;
	
	public FreezerConfigObject(){
		this(false, null);
	}
	
	public FreezerConfigObject(boolean cancelable, OnCancelListener dialogCancelListener){
		this.cancelable = cancelable;
		this.dialogCancelListener = dialogCancelListener;
	}
	
	public OnCancelListener getDialogCancelListener(){
		return dialogCancelListener;
	}
	
	public boolean isCancelable(){
		return cancelable;
	}
}
