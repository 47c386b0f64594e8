/*
 * Holds app-wide configuration: backend endpoint URLs, intent action strings for the foreground
 * service, preference keys, a message delay, a shake sensitivity value, and notification and
 * request codes. The URL fields are static and non-final, and each endpoint is concatenated from
 * APP_BASE_URL once, when the class initializes.
 */
package net.talrolor.panic.button.util;

public class Constants {
    /*=============== APIS ===============*/

    public static String APP_BASE_URL = "https://backend.example/panic-app-beta/";

    public static String APP_SECURITY_ID= "";

    /**
     * Because it is computed at class initialization, reassigning APP_BASE_URL later leaves this
     * and every other derived endpoint unchanged.
     */
    public static String REGISTRATION_URL = APP_BASE_URL + "user_registration.php";

    public static String PANIC_ACTIVATE_URL = APP_BASE_URL + "log_activation_details.php";

    public static String GET_USER_DETAILS_URL = APP_BASE_URL + "get_user_details.php";

    public static String PANIC_DEACTIVATE_URL = APP_BASE_URL + "deactivate.php";

    public static String GET_CRIMES_URL = APP_BASE_URL + "get_crimes.php";

    public static String ADD_CRIMES_URL = APP_BASE_URL + "add_crime.php";

    public static String PPP_URL = APP_BASE_URL + "add_token.php";

    /**
     * The only URL here that is not built from APP_BASE_URL.
     */
    public static String PRIVACY_POLICY_URL = "http://www.app-site.example/privacy_policy.htm";

    public static String GET_SHARE_CRIME_URL = APP_BASE_URL + "get_crime_map.php";

    //Responders URL's
    public static String RESPONDER_LOGIN_URL = APP_BASE_URL + "responder_login.php";

    public static String RESPONDER_GET_COMPANIES_URL = APP_BASE_URL + "get_securiry_companies.php";

    public static String RESPONDER_UPDATE_URL = APP_BASE_URL + "responder_update.php";

    public static String RESPONDER_REGISTRATION_URL = APP_BASE_URL + "responder_registration.php";

    public static String RESPONDER_NOTIFY_URL = APP_BASE_URL + "responder_notify.php";

    public static String RESPONDER_AUTO_LOGIN_LOGOUT_URL = APP_BASE_URL + "responder_logout_auto_login.php";

    public static String RESPONDER_DISTANCE_URL = APP_BASE_URL + "responder_distance.php";

    /*=============== APIS ===============*/

    public static final String AURA_ACCESSTOKEN = "aura_access_token";

    /*=============== Panic Monitoring ===============*/

    public static final String IS_AURA_SERVICE_ACTIVE = "isAuraServiceActive";

    // Message sleep time in millis.
    public static final int MESSAGE_SLEEP_TIME = 5000;

    /**
     * Action strings for intents sent to ForegroundService; SelectAudioOutput sends
     * STARTNOTIFICATION_ACTION on Yes and STOPFOREGROUND_ACTION on No.
     */
    public interface ACTION {
        String MAIN_ACTION = "com.truiton.foregroundservice.action.main";
        String PREV_ACTION = "com.truiton.foregroundservice.action.prev";
        String PLAY_ACTION = "com.truiton.foregroundservice.action.play";
        String NEXT_ACTION = "com.truiton.foregroundservice.action.next";
        String STARTFOREGROUND_ACTION = "com.truiton.foregroundservice.action.startforeground";
        String STOPFOREGROUND_ACTION = "com.truiton.foregroundservice.action.stopforeground";
        String STARTNOTIFICATION_ACTION = "com.truiton.foregroundservice.action.startnotification";
        String STOPNOTIFICATION_ACTION = "com.truiton.foregroundservice.action.stopnotification";
        String ACTIVATE_PANIC = "com.panic.action.activate";
        String ACTIVATE_RESPONDER = "com.panic.action.responder";

        /**
         * Holds the same string as STOPFOREGROUND_ACTION, so anything matching on the action
         * treats the two as one.
         */
        String WEAR_START_ACTION = "com.truiton.foregroundservice.action.stopforeground";
    }

    /**
     * Non-final, so this value can be reassigned at runtime.
     */
    public static int SHAKE_SENSTIVITY = 30;

    public interface NOTIFICATION_ID {
        int FOREGROUND_SERVICE = 101;

    }

    // Request code for the calling permission request.
    public static final int CALLING_REQUEST_CODE= 100;

    /**
     * Must differ from other request codes handled in the same activity, so that each result can
     * be matched to its own request.
     */
    public static final int REQUEST_CHECK_SETTINGS = 2001;

}
