/*
 * Turns the device's active network into a CONNECTION_STATUS, applying the user's mobile data
 * policy, and pushes each new status to an optional responder. refreshData reads the active
 * network from the ConnectivityManager and then calls updateConnectionState, which classifies it
 * and reports through changeStatus. The constructor runs refreshData once, so a status exists
 * before any getter is called. setDataUseSettings reclassifies the cached network without querying
 * it again, while restore and setConnectionStatus only overwrite fields and notify no one.
 */
package ctb.utils.com.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ctb.utils.com.interfaces.INetworkInfoResponder;

public class ConnectionManager {

	 
	public enum MOBILE_DATA_USE_CONFIG{
		ALWAYS(1),ONCE(2),NEVER(3),SHOW_ALERT(-1);
		
		private int configID;
		
		private MOBILE_DATA_USE_CONFIG(int configID){
			this.configID = configID;
		}
		
		 /**
		  * Linear scan over the constants; an unknown ID such as 0 or 7 falls back to NEVER, so a
		  * bad stored value turns mobile data off rather than on.
		  */
		 public static MOBILE_DATA_USE_CONFIG getConfigByID(int configID){
			 for(MOBILE_DATA_USE_CONFIG mdus : values()){
				 if(mdus.getConfigID() == configID){
					 return mdus;
				 }
			 }
			 return NEVER;
		 }
		
		public int getConfigID(){
			return configID;
		}
		
		
	}
	
	
	public enum CONNECTION_STATUS{
		WIFI_CONNECTED,MOBILE_CONNECTED,MOBILE_CONNECTED_BUT_DISABLED,MOBILE_PERMISION,DISCONNECTED
	}
	
	/**
	 * May be null, in which case status changes are only stored; a responder set after
	 * construction does not receive the initial status.
	 */
	protected INetworkInfoResponder infoResponder;
	protected ConnectivityManager connManager;
	protected NetworkInfo activeNetworkInfo;
	protected CONNECTION_STATUS connectionStatus;
	protected MOBILE_DATA_USE_CONFIG dataUseSettings;
	protected Context context;
	
	public ConnectionManager(ConnectivityManager conectivityManager,Context context){
		this(conectivityManager,context,MOBILE_DATA_USE_CONFIG.ALWAYS);
	}
	
	public ConnectionManager(ConnectivityManager conectivityManager,Context context,MOBILE_DATA_USE_CONFIG dataUsageSetings){
		connManager = conectivityManager;
		this.context = context;
		this.dataUseSettings = dataUsageSetings;
		// Must come after dataUseSettings is assigned, because classifying a mobile network
		// switches on it and a null policy would throw there.
		refreshData();
	}
	
	public void setDataUseSettings(MOBILE_DATA_USE_CONFIG dataUseSettings){
		this.dataUseSettings = dataUseSettings;
		// Reuses the cached activeNetworkInfo; call refreshData instead when the network itself
		// may have changed.
		updateConnectionState();
	}
	
	public void updateConnectionState(){
		if(activeNetworkInfo!=null){
			if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI){
				changeStatus(CONNECTION_STATUS.WIFI_CONNECTED);
				return;
			}else if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
				switch (dataUseSettings) {
				case NEVER:
					changeStatus(CONNECTION_STATUS.MOBILE_CONNECTED_BUT_DISABLED);
					break;
				case SHOW_ALERT:
					 changeStatus(CONNECTION_STATUS.MOBILE_PERMISION);
					break;
				// ALWAYS and ONCE both land here and report MOBILE_CONNECTED.
				default:
					changeStatus(CONNECTION_STATUS.MOBILE_CONNECTED);
					break;
				}
				return;
			}
		}
		// no active network, or a network type other than wifi/mobile
		changeStatus(CONNECTION_STATUS.DISCONNECTED);
	}
	
	/**
	 * Notifies on every call, even when the status is unchanged.
	 */
	protected void changeStatus(CONNECTION_STATUS status){
		connectionStatus = status;
		if(infoResponder!=null)infoResponder.onNetworkChanged(connectionStatus);
	}
	
	public void refreshData(){
		activeNetworkInfo  = connManager.getActiveNetworkInfo();
		updateConnectionState();
	}
	
	public CONNECTION_STATUS getConnectionStatus() {
		return connectionStatus;
	}
	
	public void setConnectionStatus(CONNECTION_STATUS connectionStatus) {
		this.connectionStatus = connectionStatus;
	}
	
	public MOBILE_DATA_USE_CONFIG getDataUseSettings() {
		return dataUseSettings;
	}
	
	public NetworkInfo getActiveNetworkInfo() {
		return activeNetworkInfo;
	}
	
	public void setInfoResponder(INetworkInfoResponder infoResponder) {
		this.infoResponder = infoResponder;
	}
	
	/**
	 * Unlike setDataUseSettings, this neither reclassifies nor notifies; the stored status stays
	 * as it was until the next update.
	 */
	public void restore(MOBILE_DATA_USE_CONFIG dataUseConfig){
		dataUseSettings = dataUseConfig;
	}
	
}
