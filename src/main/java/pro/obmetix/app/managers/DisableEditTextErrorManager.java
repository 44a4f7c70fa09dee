/*
 * Background thread that waits a set number of milliseconds in one-second steps, then posts
 * HANDLER_DISABLE_ERROR with the edit text to the UI handler.
 */
package pro.obmetix.app.managers;

import android.os.Handler;

import pro.obmetix.app.util.Constants;
import pro.obmetix.app.views.CustomEditText;

public class DisableEditTextErrorManager extends Thread {

    private int waitTime;
    private CustomEditText editText;
    private Handler uiHandler;


    public DisableEditTextErrorManager(Handler uiHandler, CustomEditText editText) {
        this.uiHandler = uiHandler;
        this.editText = editText;
    }

    @Override
    public void run() {
        // Time left is counted down in whole seconds, so 2500 runs three sleeps, leaving 1500, 500
        // and then -500.
        while (waitTime > 0) {
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            decTime(1000);
        }
        uiHandler.obtainMessage(Constants.HANDLER_DISABLE_ERROR, editText).sendToTarget();
    }

    /**
     * Call before start(); at zero or below the loop is skipped and the message is posted at once.
     */
    public synchronized void setTime(int time) {
        this.waitTime = time;
    }

    private synchronized void decTime(int time) {
        this.waitTime -= time;
    }
}
