package ctb.utils.com.utils;

/**
 * Shared constants.
 *
 */
public class Constants {

    /**
     * Request code used for on purchase intent activity callback.
     */
    public static final int IAB_REQUEST_CODE = 1001;

    /**
     * Enum values for getting human readable time from input.
     */
    public static enum TIME_PARSING_OPTION {
        NORMAL,
        CUT_HOURS,
        CUT_MINUTES;
    }

}
