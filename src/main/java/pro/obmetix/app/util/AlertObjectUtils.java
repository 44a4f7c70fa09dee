/*
 * Builds AlertDialogObject descriptions of dialogs, pairing an ALERT_TYPE with a string resource
 * or composed text and a button array; nothing here shows a dialog. getObjectOfRequestError
 * chooses first by exception class and then by status code, and several of its cases pass the
 * caller's buttons through getErroDialogButtonsWithRetry to put a Retry button first. The other
 * factories map a type, version status or flag straight to one message.
 */
package pro.obmetix.app.util;

import android.content.Context;
import android.content.DialogInterface;

import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.security.auth.login.LoginException;

import pro.obmetix.app.R;
import pro.obmetix.app.exceptions.ParseJsonException;
import pro.obmetix.app.managers.DialogViewCreator;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.objects.AppConfiguration;

public class AlertObjectUtils {

    private AlertObjectUtils() {
    }

    public enum ALERT_TYPE {
        RETRY, REQUEST_ERROR, NEED_RESTART, SEND_IMAGE, NO_SPACE, APP_ERROR, UPDATE_REQUIRED, FORCE_UPDATE, SAVE_DATA_BEFORE_EXIT, KILL_ACTIVITIES
    }

    /**
     * Return object describin dialog("try again") view
     */
    public static AlertDialogObject getObjectOfRetry(DialogInterface.OnClickListener dialogButtonsClickListener) {
        // Retry uses the default button type and Close the negative one; both report to the same
        // listener, which tells them apart by the which argument of onClick.
        AlertButtonObject[] buttons = new AlertButtonObject[]{new AlertButtonObject(R.string.dialogRetryButtonRetry, dialogButtonsClickListener),
                new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogRetryButtonClose, dialogButtonsClickListener)};
        return new AlertDialogObject(ALERT_TYPE.RETRY, R.string.dialogRetryMessage, buttons);
    }

    /**
     * Return object describin dialog("error") view
     */
    public static AlertDialogObject getObjectOfRequestError(int statusCode, Throwable exeption, AlertButtonObject... dialogButtonsClickListeners) {
        // Exception class wins over statusCode: SSL and login failures show the retry message with
        // a Retry button whatever the code, and a null exception falls through to the status
        // switch.
        AlertDialogObject alert = null;
        if (exeption instanceof SSLException) {
            alert = new AlertDialogObject(ALERT_TYPE.REQUEST_ERROR, R.string.dialogRetryMessage, getErroDialogButtonsWithRetry(dialogButtonsClickListeners));
        } else if (exeption instanceof ParseJsonException) {
            // A JSON parse failure ignores the caller's buttons and offers only Close with the
            // shared dismiss listener; the message is the generic error text followed by a space
            // and 1007.
            AlertButtonObject[] buttons = new AlertButtonObject[]{new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogRetryButtonClose, DialogViewCreator.negativeDismissListener)};
            alert = new AlertDialogObject(ALERT_TYPE.REQUEST_ERROR, StringManager.getInstance().getStringByResID(R.string.dialogErrorMessage).concat(" " + String.valueOf(1007)), buttons);
        } else if (exeption instanceof LoginException) {
            alert = new AlertDialogObject(ALERT_TYPE.REQUEST_ERROR, R.string.dialogRetryMessage, getErroDialogButtonsWithRetry(dialogButtonsClickListeners));
        } else {
            if (exeption instanceof UnknownHostException) {
                // An unknown host is treated as 1001, so it shows the no-internet text with Retry
                // whatever statusCode was passed.
                statusCode = 1001;
            }
            // Codes 1001 and 406 get a Retry button added; 1002 to 1006 and 413 map to fixed
            // messages with the caller's buttons as given.
            switch (statusCode) {
                case 1001:
                    alert = new AlertDialogObject(ALERT_TYPE.REQUEST_ERROR, R.string.noInternetError, getErroDialogButtonsWithRetry(dialogButtonsClickListeners));
                    break;
                case 1002:
                    alert = new AlertDialogObject(ALERT_TYPE.REQUEST_ERROR, R.string.noData, dialogButtonsClickListeners);
                    break;
                case 1003:
                    alert = new AlertDialogObject(ALERT_TYPE.REQUEST_ERROR, R.string.noSpace, dialogButtonsClickListeners);
                    break;
                case 1004:
                    alert = new AlertDialogObject(ALERT_TYPE.REQUEST_ERROR, R.string.noFile, dialogButtonsClickListeners);
                    break;
                case 1005:
                    alert = new AlertDialogObject(ALERT_TYPE.REQUEST_ERROR, R.string.exeption, dialogButtonsClickListeners);
                    break;
                case 1006:
                    alert = new AlertDialogObject(ALERT_TYPE.REQUEST_ERROR, R.string.alreadyHasFreeRoom, dialogButtonsClickListeners);
                    break;
                case 406:
                    alert = new AlertDialogObject(ALERT_TYPE.REQUEST_ERROR, R.string.dialogRetryMessage, getErroDialogButtonsWithRetry(dialogButtonsClickListeners));
                    break;
                case 413:
                    alert = new AlertDialogObject(ALERT_TYPE.REQUEST_ERROR, R.string.imageToBig, dialogButtonsClickListeners);
                    break;
                // Any other code is appended to the generic error text, so 500 gives that text
                // followed by " 500", with the caller's buttons unchanged.
                default:
                    alert = new AlertDialogObject(ALERT_TYPE.REQUEST_ERROR, StringManager.getInstance().getStringByResID(R.string.dialogErrorMessage).concat(" " + String.valueOf(statusCode)), dialogButtonsClickListeners);
                    break;
            }
        }
        return alert;
    }

    /**
     * Returns an empty array when no buttons are given; otherwise a new Retry button reusing the
     * first given button's click listener, followed by all given buttons in order. For example
     * [Close] becomes [Retry, Close], both with Close's listener.
     */
    private static AlertButtonObject[] getErroDialogButtonsWithRetry(AlertButtonObject... dialogButtonsClickListeners) {
        AlertButtonObject[] buttons = new AlertButtonObject[dialogButtonsClickListeners.length == 0 ? 0 : dialogButtonsClickListeners.length + 1];
        if (buttons.length > 0) {
            buttons[0] = new AlertButtonObject(R.string.dialogRetryButtonRetry, dialogButtonsClickListeners[0].getButtonClickListener());
            int i = 1;
            for (AlertButtonObject abo : dialogButtonsClickListeners) {
                buttons[i] = abo;
                i++;
            }
        }
        return buttons;
    }

    /**
     * Types without a case here, such as RETRY or REQUEST_ERROR, get the no-internet message.
     */
    public static AlertDialogObject getObjectOfLocalError(ALERT_TYPE popuType, AlertButtonObject... dialogButtonsClickListeners) {
        AlertDialogObject alert = null;
        switch (popuType) {
            case NEED_RESTART:
                alert = new AlertDialogObject(popuType, R.string.dialogErrorMessageAppConfigChanged, dialogButtonsClickListeners);
                break;
            case SEND_IMAGE:
                // The prompt is the localized send text with a question mark appended.
                alert = new AlertDialogObject(popuType, StringManager.getInstance().getStringByResID(R.string.send).concat("?"), dialogButtonsClickListeners);
                break;
            case NO_SPACE:
                alert = new AlertDialogObject(popuType, R.string.noSpace, dialogButtonsClickListeners);
                break;
            case APP_ERROR:
                alert = new AlertDialogObject(popuType, R.string.dialogErrorMessage, dialogButtonsClickListeners);
                break;
            case SAVE_DATA_BEFORE_EXIT:
                alert = new AlertDialogObject(popuType, R.string.dataNotSavedWarning, dialogButtonsClickListeners);
                break;
            default:
                alert = new AlertDialogObject(popuType, R.string.noInternetError, dialogButtonsClickListeners);
                break;
        }
        return alert;
    }

    public static AlertDialogObject getObjectOfKillActivities(AlertButtonObject... dialogButtonsClickListeners) {
        return new AlertDialogObject(ALERT_TYPE.KILL_ACTIVITIES, R.string.andrPopupDeveloperDontKeepActivities, dialogButtonsClickListeners);
    }

    public static AlertDialogObject getObjectOfUpdate(Context context, AppConfiguration.APP_VERSION_STATUS status,
                                                      AlertButtonObject... dialogButtonsClickListeners) {
        // Both statuses use the same text; only the ALERT_TYPE differs, FORCE_UPDATE for a forced
        // update and UPDATE_REQUIRED for any other status.
        if (status == AppConfiguration.APP_VERSION_STATUS.FORCE_UPDATE) {
            return new AlertDialogObject(ALERT_TYPE.FORCE_UPDATE, R.string.popupUpdate, dialogButtonsClickListeners);
        } else {
            return new AlertDialogObject(ALERT_TYPE.UPDATE_REQUIRED, R.string.popupUpdate, dialogButtonsClickListeners);
        }
    }

    public static AlertDialogObject getObjectOfFirstBuy(boolean isLastChidlrenList,
                                                        AlertButtonObject... dialogButtonsClickListeners) {
        // Tagged UPDATE_REQUIRED, the same type as an optional update prompt; the flag only picks
        // which first-buy message is shown.
        return new AlertDialogObject(ALERT_TYPE.UPDATE_REQUIRED, isLastChidlrenList ? R.string.popupLastLevelBranchFirstBuy : R.string.popupFirstBuy,
                dialogButtonsClickListeners);
    }
}
