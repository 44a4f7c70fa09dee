/*
 * Checked exception that turns its message text into a login or registration status, and each
 * status names a string resource for display. The constructor resolves the status once, at
 * creation, by matching the message against the enum constant names. getStatus then returns that
 * stored value.
 */
package pro.obmetix.app.exceptions;

import pro.obmetix.app.R;

public class UserLoginException extends Exception {

	private static final long serialVersionUID = -175102365649722745L;

	private LOGIN_REGISTER_STATUS_EXCEPTION status;

    public UserLoginException(String message) {
        super(message);
        // The status is never null, because unmatched text falls back to NoAccount.
        status = LOGIN_REGISTER_STATUS_EXCEPTION.getStatusByString(message);
    }

    public LOGIN_REGISTER_STATUS_EXCEPTION getStatus() {
        return status;
    }

    public enum LOGIN_REGISTER_STATUS_EXCEPTION {
        InvalidPassword(R.string.wrongLoginPassword),
        MailAlreadyRegistered(R.string.mailRegistered),
        Banned(R.string.banned),
        NoAccount(R.string.unregisteredEmail),
        PermanentlyBanned(R.string.permanentlyBanned);

        private int stringResID;

        LOGIN_REGISTER_STATUS_EXCEPTION(int stringResID) {
            this.stringResID = stringResID;
        }

        public int getStringResID() {
            return stringResID;
        }

        /**
         * The match ignores case, so "banned" gives Banned. Text that matches no name, such as
         * "timeout", gives NoAccount, and so does null, because equalsIgnoreCase(null) is false.
         */
        public static LOGIN_REGISTER_STATUS_EXCEPTION getStatusByString(String status) {
            for (LOGIN_REGISTER_STATUS_EXCEPTION mode : LOGIN_REGISTER_STATUS_EXCEPTION.values()) {
                if (mode.name().equalsIgnoreCase(status)) {
                    return mode;
                }
            }
            return LOGIN_REGISTER_STATUS_EXCEPTION.NoAccount;
        }
    }
}
