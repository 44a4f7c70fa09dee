/*
 * Keeps the client's presence in one room alive by posting it to the server every 15 seconds. A
 * background thread wakes on a timer and sends an empty message to a handler on the main looper,
 * which performs the post; setRoomID triggers one post at once. The canPostPresence flag blocks
 * timed posts while a request is under way, and one shared instance lives until endThread clears
 * it.
 */
package pro.obmetix.app.managers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.LogObject;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.obmetix.app.R;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.exceptions.NoDataException;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.Utils;

public class KeepRoomLockedManager extends Thread {
    private static KeepRoomLockedManager instance;

    private static final long SLEEP_TIME = 15000;

    private String clientID;
    private int roomID = -1;
    private boolean running;
    /**
     * Cleared when a post starts and set again on success or on failures other than a connect
     * timeout.
     */
    private boolean canPostPresence = true;
    private AppLogs logger;
    private android.os.Handler uiHandler;

    private KeepRoomLockedManager(String cliendID) {
        this.clientID = cliendID;
        logger = AppLogs.getInstance(Constants.MAX_APP_LOGS_LIST);
        // Bound to the main looper, so every presence post starts on the UI thread whatever thread
        // sent the message.
        uiHandler = new android.os.Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sendPresence();
            }
        };
    }

    /**
     * The id is used only when no instance exists, so a different id on a later call has no effect
     * until endThread.
     */
    public static KeepRoomLockedManager getInstance(String cliendID) {
        if (instance == null) {
            instance = new KeepRoomLockedManager(cliendID);
        }
        return instance;
    }

    public void startThread() throws NoDataException {
        // The field starts at -1, so a start before setRoomID is rejected.
        if (roomID == -1)
            throw new NoDataException("No ROOM iD,call setRoom(int id) first");
        // A second call while the thread runs does nothing. A Java Thread can be started only
        // once, so after it ends a fresh instance from getInstance is needed.
        if (!isAlive()) {
            running = true;
            start();

        }
    }

    public void endThread() {
        // running is cleared before the interrupt because the sleep's catch clears the interrupt
        // flag; the loop then stops on the running check.
        running = false;
        interrupt();
        // Drops a presence post that is still waiting, so none goes out after the end.
        uiHandler.removeCallbacksAndMessages(null);
        // The next getInstance builds a new manager and thread.
        instance = null;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Each pass posts first and then sleeps, so the first post follows start at once and the
        // rest come every SLEEP_TIME ms.
        while (running && !interrupted()) {
            if (canPostPresence) {
                uiHandler.obtainMessage().sendToTarget();
            }
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts presence for the new room at once, even if the thread isn't running and even if a
     * request is under way.
     */
    public void setRoomID(int roomID) {
        this.roomID = roomID;
        uiHandler.obtainMessage().sendToTarget();
    }

    private void sendPresence() {
        // Body is {"roomIds":[roomID]}, for example {"roomIds":[12]} for room 12.
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray.put(roomID);
            json.put("roomIds", jsonArray);

            MAHttpClientManager.doPostAsyncEntity(MAHttpClientManager.getStringLink(R.string.no_translate_post_presence, clientID), new StringEntity(json.toString(), "UTF-8"), new MAJsonAsyncResponseHandler<Boolean>(MainUIHandler.getInstance()) {
                @Override
                public void onTaskStart() {
                    canPostPresence = false;
                }

                @Override
                public void onTaskFinish() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, Boolean response) {
                    logger.writeLog(new LogObject(KeepRoomLockedManager.class, true, LogObject.LOG_MODE.INFO, "addToRoom succes "));
                    canPostPresence = true;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                    // While the thread runs, a connect timeout re-posts after SLEEP_TIME and leaves
                    // timed posts blocked, for as long as connects keep timing out. Other failures
                    // let the timed posts resume.
                    if (running && throwable instanceof ConnectTimeoutException) {
                        uiHandler.sendEmptyMessageDelayed(0, SLEEP_TIME);
                    } else
                        canPostPresence = true;
                    logger.writeLog(new LogObject(KeepRoomLockedManager.class, throwable, true, LogObject.LOG_MODE.ERROR, "addToRoom onFailure " + failureMessage));

                }

                @Override
                protected Boolean parseResponse(InputStream rawJsonData) throws Throwable {
                    // Hands the body to Utils.processResponse and reports true unless that throws.
                    Utils.processResponse(rawJsonData);
                    return true;
                }
            }, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
