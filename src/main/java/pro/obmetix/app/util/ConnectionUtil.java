/*
 * Refreshes the connection status from MainApplication's manager and turns it into a TASK_STATE
 * held in one static field, showing a mobile-data dialog where the status calls for it.
 * updateConnectionState sets the state and then calls updateTaskState, which keeps polling the
 * status while the state is PAUSE.
 */
package pro.obmetix.app.util;

import ctb.utils.com.managers.ConnectionManager;

import pro.obmetix.app.MainApplication;
import pro.obmetix.app.managers.MainUIHandler;

/**
 * Checks the connection status and resumes, pauses or cancels
 * the current task accordingly.
 */
public class ConnectionUtil {

    public static enum TASK_STATE {
        RUN, PAUSE, RESUME, CANCEL;
    }
    /**
     * Starts out null and keeps its last value across calls.
     */
    private static TASK_STATE state;

    public static void updateConnectionState() {
        MainApplication.connectionManager.updateConnectionState();
        switch (MainApplication.connectionManager.getConnectionStatus()) {
            case WIFI_CONNECTED:
            case MOBILE_CONNECTED:
                state = TASK_STATE.RESUME;
                break;
            // The two mobile-data cases wait 2 s on the calling thread, show their dialog and
            // leave state as it was.
            case MOBILE_CONNECTED_BUT_DISABLED:
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                MainUIHandler.getInstance().showEnable3GDialog();
                break;
            case MOBILE_PERMISION:
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                MainUIHandler.getInstance().show3GDialog();
                break;
            // Any other status, DISCONNECTED included, cancels after the same 2 s wait.
            default:
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                state = TASK_STATE.CANCEL;
                break;
        }
        updateTaskState();
    }
    
    protected static void updateTaskState() {
       // Every 500 ms rereads the status without refreshing it: the mobile-data statuses keep
       // PAUSE, DISCONNECTED gives CANCEL and any other status RESUME, and either of the last two
       // ends the loop.
       while(state == TASK_STATE.PAUSE){
           try {
               Thread.sleep(500l);
           } catch (InterruptedException e) {
               state = TASK_STATE.CANCEL;
           }
           ConnectionManager.CONNECTION_STATUS connectionStatus = MainApplication.connectionManager.getConnectionStatus();
           switch (connectionStatus) {
               case MOBILE_CONNECTED_BUT_DISABLED:
               case MOBILE_PERMISION:
                   state = TASK_STATE.PAUSE;
                   break;
               case DISCONNECTED:
                   state = TASK_STATE.CANCEL;
                   break;
               default:
                   state = TASK_STATE.RESUME;
                   break;
           }
       }
    }
}
