/*
 * Main-thread handler that turns UI requests from any thread into calls on one registered
 * listener: freeze, release, show a dialog or dismiss. The public methods only post messages, so
 * the listener always runs on the main looper, in posting order. A single instance is shared, and
 * while no listener is set, messages are dropped.
 */
package pro.obmetix.app.managers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.LogObject;

import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.objects.FreezerConfigObject;
import pro.obmetix.app.util.Constants;

public class MainUIHandler extends Handler {
    private static MainUIHandler instance;
    /**
     * One listener at a time; setListener replaces the previous one.
     */
    private UiHandlerInteractionListener listener;

    private MainUIHandler(Looper looper) {
        super(looper);
    }

    public static MainUIHandler getInstance() {
        if (instance == null) {
            instance = new MainUIHandler(Looper.getMainLooper());
        }
        return instance;
    }

    public void setListener(UiHandlerInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.obj is cast by kind, so FREEZE_UI must carry a FreezerConfigObject and SHOW_DIALOG
        // an AlertDialogObject.
        switch (msg.what) {
            case Constants.RELEASE_UI:
                AppLogs.getInstance(15).writeLog(new LogObject(getClass(), true, "RELEASE CALLED " + listener));
                if (listener != null) {
                    listener.releaseUI();
                }
                break;
            case Constants.FREEZE_UI:
                AppLogs.getInstance(15).writeLog(new LogObject(getClass(), true, "FREEZE CALLED " + listener));
                if (listener != null) {
                    listener.freezeUI((FreezerConfigObject) msg.obj);
                }
                break;
            case Constants.SHOW_DIALOG:
                if (listener != null) {
                    listener.showDialog((AlertDialogObject) msg.obj);
                }
                break;
            // Any other what value, including DISMIS_ANY_UI, dismisses the dialog.
            default:
                if (listener != null) {
                    listener.dissmisDialog();
                }
                break;

        }
        super.handleMessage(msg);
    }

    public void showUIFreezer() {
        showUIFreezer(new FreezerConfigObject());
    }

    /**
     * The config travels as msg.obj and is cast back in handleMessage.
     */
    public void showUIFreezer(FreezerConfigObject config) {
        obtainMessage(Constants.FREEZE_UI, config).sendToTarget();
    }

    public void dismissUIFreezer() {
        obtainMessage(Constants.RELEASE_UI).sendToTarget();
    }

    public void showAlert(AlertDialogObject alertDialogObject) {
        obtainMessage(Constants.SHOW_DIALOG, alertDialogObject).sendToTarget();
    }

    public void show3GDialog() {
    }

    public void showEnable3GDialog() {
    }

    /**
     * Reaches the default branch, so the listener's dissmisDialog runs.
     */
    public void dismissAll() {
        obtainMessage(Constants.DISMIS_ANY_UI).sendToTarget();
    }

    public interface UiHandlerInteractionListener {
        public void releaseUI();

        public void freezeUI(FreezerConfigObject config);

        public void showDialog(AlertDialogObject dialog);

        public void dissmisDialog();
    }
}
