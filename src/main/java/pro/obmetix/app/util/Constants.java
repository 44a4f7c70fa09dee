/*
 * Holds shared constants: UI handler message codes, activity request codes, broadcast and intent
 * action names, and sizes for pagination, map zoom and log lists.
 */
package pro.obmetix.app.util;

/**
 * Class containing application used constants.
 */
public class Constants {

    public static final String SKYPE_PACKAGE_NAME = "com.skype.raider";
    
    public static final int PAGINATION_RANGE = 50;
    
    public static final int ADD_BRANCH = 1005;
    public static final String CAMERA_INTENT_ACTION = "com.ctbsoft.obmetix.START_CAMERA";
    /**
     * Handler codes are only unique within one handler's switch: SHOW_DIALOG reuses 2, and
     * HANDLER_DISABLE_ERROR reuses 1001, the value of CHOOSE_COUNTRY_REQUEST_CODE.
     */
    public static final int HANDLER_STOMP_CONNECTION_CONFIGURED = 1;
    public static final int HANDLER_STOMP_CONNECTION_INITIALISED = 2;
    public static final int HANDLER_LEFT_DRAWER_DATA_FETCHED = 3;
    public static final int HANDLER_PROFILE_BRANCHES_FETCHED = 4;
    public static final int HANDLER_DISABLE_ERROR = 1001;
    public static final int HANDLER_ENABLE_CHAT_REGION = 100;
    public static final int HANDLER_CHANGE_LOCAL_LOADER_VISIBILITY = 105;
    public static final int HANDLER_REFRESH_PARTICIPANTS = 102;
    public static final int HANDLER_REFRESH_MESSAGELIST = 101;
    public static final int HANDLER_REMOVE_MESSAGE = 103;
    public static final int HANDLER_UDATE_MESSAGE = 104;
    public static final int HANDLER_REFRESH_ADAPTER = 106;
    public static final int HANDLER_REFRESH_MESSAGELIST_ADDED_DATA = 107;
    public static final int HANDLER_REFRESH_LEFT_DRAWER = 108;
    public static final int HANDLER_RELOGIN = 109;
    public static final int HANDLER_CHANGE_LIST_LOADER_VISIBILITY = 110;
    public static final int HANDLER_MESSAGE_ROOM_DATA_FETCHED = 111;
    public static final int HANDLER_PARSED_PARTICIPANTS_SHORT_DATA = 112;
    public static final int HANDLER_PARTICIPANTS_DATA_FETCHED = 113;
    public static final int HANDLER_GET_APP_CONFIG = 114;
    public static final int HANDLER_UPDATE_STRINGS = 116;
    public static final int HANDLER_CONFIGURATION_DONE = 117;
    public static final int HANDLER_DISABLE_SPLASH = 118;
    public static final int HANDLER_APPLY_SPECIAL_CONFIG = 119;
    public static final int HANDLER_REFRESH_PROFILE_INFO = 120;
    public static final int SHOW_DIALOG = 2;

    // the name of the intent
    public static final String BROAD_CAST_ACTION = "com.ctbsoft.obmetix.broadcast.intent.ACTION";
    
    //default language
    public static final String DEFAULT_LANGUAGE = "ru";

    // request codes
    public static final int CHOOSE_COUNTRY_REQUEST_CODE = 1001;
    /**
     * Each request code in this group, from 1001 to 1008, differs from the others, so
     * onActivityResult can tell their results apart.
     */
    public static final int CHOOSE_COMPANY_REQUEST_CODE = 1002;
    public static final int CHOOSE_CITY_REQUEST_CODE = 1003;
    public static final int PICK_ON_MAP_REQUEST_CODE = 1004;
    public static final int CAMERA_REQUEST_CODE = 1006;
    public static final int GALLERY_REQUEST_CODE = 1007;
    public static final int SEARCH_REQUEST_CODE = 1008;

    public static final float MAP_CAMERA_ZOOM = 8f;

    public static final int MAX_APP_LOGS_LIST = 25;

    /**
     * UI lock states: 1 freezes, 0 releases and -1 dismisses any UI. Since 1 and 0 also appear
     * among other codes here, they only carry this meaning where this trio is expected.
     */
    public final static int FREEZE_UI = 1;
    public final static int RELEASE_UI = 0;
    public final static int DISMIS_ANY_UI = -1;
}
