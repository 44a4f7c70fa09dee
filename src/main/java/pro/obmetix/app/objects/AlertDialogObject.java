/*
 * Describes an alert to show: its type, message text, buttons and a cancelable flag. The
 * constructor that takes a string ID resolves the message through StringManager.getInstance, so
 * StringManager.newInstance must already have run or that call throws.
 */
package pro.obmetix.app.objects;

import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.AlertObjectUtils.ALERT_TYPE;

public class AlertDialogObject {
	/**
	 * Which dialog slot an AlertButtonObject fills.
	 */
	public enum BUTTONS_TYPE{
		POSITIVE_BUTTON,
		NEGATIVE_BUTTON,
		NEUTRAL_BUTTON
	}
	private String message;
	private AlertObjectUtils.ALERT_TYPE alertType;
	/**
	 * The varargs array as passed; it is empty when no buttons are given.
	 */
	private AlertButtonObject[] dialogButtonsData;
	
	/**
	 * False unless setCancelable is called; neither constructor sets it.
	 */
	private boolean cancelable;
	
	public AlertDialogObject(ALERT_TYPE alertType, int stringID, AlertButtonObject... alertObjectData){
		this(alertType, StringManager.getInstance().getStringByResID(stringID), alertObjectData);
	}
	
	public AlertDialogObject(ALERT_TYPE alertType, String message, AlertButtonObject... alertObjectData){
		this.message = message;
		this.dialogButtonsData = alertObjectData;
		this.alertType = alertType;
	}
	
	public ALERT_TYPE getAlertType(){
		return alertType;
	}
	
	public AlertButtonObject[] getDialogButtonsData(){
		return dialogButtonsData;
	}
	
	public String getMessage(){
		return message;
	}
	
	public void setCancelable(boolean cancelable){
		this.cancelable = cancelable;
	}
	
	public boolean isCancelable(){
		return cancelable;
	}
}
