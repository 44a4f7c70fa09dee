package ctb.utils;

public final class R
{
    public static final class attr
    {
        public static final int adSize = 2130771968;
        public static final int adSizes = 2130771969;
        public static final int adUnitId = 2130771970;
        public static final int cameraBearing = 2130771972;
        public static final int cameraTargetLat = 2130771973;
        public static final int cameraTargetLng = 2130771974;
        public static final int cameraTilt = 2130771975;
        public static final int cameraZoom = 2130771976;
        public static final int mapType = 2130771971;
        public static final int uiCompass = 2130771977;
        public static final int uiRotateGestures = 2130771978;
        public static final int uiScrollGestures = 2130771979;
        public static final int uiTiltGestures = 2130771980;
        public static final int uiZoomControls = 2130771981;
        public static final int uiZoomGestures = 2130771982;
        public static final int useViewLifecycle = 2130771983;
        public static final int zOrderOnTop = 2130771984;
    }

    public static final class color
    {
        public static final int common_action_bar_splitter = 2130968585;
        public static final int common_signin_btn_dark_text_default = 2130968576;
        public static final int common_signin_btn_dark_text_disabled = 2130968578;
        public static final int common_signin_btn_dark_text_focused = 2130968579;
        public static final int common_signin_btn_dark_text_pressed = 2130968577;
        public static final int common_signin_btn_default_background = 2130968584;
        public static final int common_signin_btn_light_text_default = 2130968580;
        public static final int common_signin_btn_light_text_disabled = 2130968582;
        public static final int common_signin_btn_light_text_focused = 2130968583;
        public static final int common_signin_btn_light_text_pressed = 2130968581;
        public static final int common_signin_btn_text_dark = 2130968659;
        public static final int common_signin_btn_text_light = 2130968660;
    }

    public static final class drawable
    {
        public static final int common_signin_btn_icon_dark = 2130837529;
        public static final int common_signin_btn_icon_disabled_dark = 2130837530;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837531;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837532;
        public static final int common_signin_btn_icon_disabled_light = 2130837533;
        public static final int common_signin_btn_icon_focus_dark = 2130837534;
        public static final int common_signin_btn_icon_focus_light = 2130837535;
        public static final int common_signin_btn_icon_light = 2130837536;
        public static final int common_signin_btn_icon_normal_dark = 2130837537;
        public static final int common_signin_btn_icon_normal_light = 2130837538;
        public static final int common_signin_btn_icon_pressed_dark = 2130837539;
        public static final int common_signin_btn_icon_pressed_light = 2130837540;
        public static final int common_signin_btn_text_dark = 2130837541;
        public static final int common_signin_btn_text_disabled_dark = 2130837542;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837543;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837544;
        public static final int common_signin_btn_text_disabled_light = 2130837545;
        public static final int common_signin_btn_text_focus_dark = 2130837546;
        public static final int common_signin_btn_text_focus_light = 2130837547;
        public static final int common_signin_btn_text_light = 2130837548;
        public static final int common_signin_btn_text_normal_dark = 2130837549;
        public static final int common_signin_btn_text_normal_light = 2130837550;
        public static final int common_signin_btn_text_pressed_dark = 2130837551;
        public static final int common_signin_btn_text_pressed_light = 2130837552;
        public static final int ic_launcher = 2130837566;
        public static final int ic_plusone_medium_off_client = 2130837567;
        public static final int ic_plusone_small_off_client = 2130837568;
        public static final int ic_plusone_standard_off_client = 2130837569;
        public static final int ic_plusone_tall_off_client = 2130837570;
    }

    public static final class id
    {
        public static final int hybrid = 2131034116;
        public static final int none = 2131034112;
        public static final int normal = 2131034113;
        public static final int satellite = 2131034114;
        public static final int terrain = 2131034115;
    }

    public static final class integer
    {
        public static final int google_play_services_version = 2131165184;
    }

    public static final class string
    {
        public static final int auth_client_needs_enabling_title = 2131099669;
        public static final int auth_client_needs_installation_title = 2131099670;
        public static final int auth_client_needs_update_title = 2131099671;
        public static final int auth_client_play_services_err_notification_msg = 2131099672;
        public static final int auth_client_requested_by_msg = 2131099673;
        public static final int auth_client_using_bad_version_title = 2131099668;
        public static final int common_google_play_services_enable_button = 2131099654;
        public static final int common_google_play_services_enable_text = 2131099653;
        public static final int common_google_play_services_enable_title = 2131099652;
        public static final int common_google_play_services_install_button = 2131099651;
        public static final int common_google_play_services_install_text_phone = 2131099649;
        public static final int common_google_play_services_install_text_tablet = 2131099650;
        public static final int common_google_play_services_install_title = 2131099648;
        public static final int common_google_play_services_invalid_account_text = 2131099660;
        public static final int common_google_play_services_invalid_account_title = 2131099659;
        public static final int common_google_play_services_network_error_text = 2131099658;
        public static final int common_google_play_services_network_error_title = 2131099657;
        public static final int common_google_play_services_unknown_issue = 2131099661;
        public static final int common_google_play_services_unsupported_date_text = 2131099664;
        public static final int common_google_play_services_unsupported_text = 2131099663;
        public static final int common_google_play_services_unsupported_title = 2131099662;
        public static final int common_google_play_services_update_button = 2131099665;
        public static final int common_google_play_services_update_text = 2131099656;
        public static final int common_google_play_services_update_title = 2131099655;
        public static final int common_signin_button_text = 2131099666;
        public static final int common_signin_button_text_long = 2131099667;
    }

    public static final class style
    {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230721;
    }

    public static final class styleable
    {
        public static final int[] AdsAttrs = {
            2130771968, 2130771969, 2130771970
        };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] MapAttrs = {
            2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978,
            2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984
        };
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
    }
}
