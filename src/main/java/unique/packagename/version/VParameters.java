package unique.packagename.version;

/**
 * Every member is a compile-time constant, so javac copies its value into each class that reads
 * it; after changing a value, rebuild those classes too, or they keep the old one.
 */
public class VParameters {

    /**
     * Several URLs below start with this same host, but each is its own literal, so moving the
     * host means editing every one of them.
     */
    public static final String PROVISIONING_SERVER = "https://portal.example";
    public static final String PROVISIONING_PROVIDER = "p1";

    // Flag that determines whether crashlytics is enabled or not.
    public static final boolean CRASHLYTICS_ENABLED = true;
    // Flag that determines whether google analytics is enabled or not.
    public static final boolean GOOGLE_ANALYTICS_ENABLED = true;
    // Flag that determines whether admob is enabled or not.
    public static final boolean ADMOB_ENABLED = false;
    // Flag that determines whether in-app-purchase using google play libraries should be enabled or not
    public static final boolean GOOGLE_IAP_ENABLED = true;

    // Specifies the apps SIP port.
    public static final int SIP_PORT = 5060;

    public static final boolean LOCAL_NUMBER_MODE_DIALPAD = false;

    // Specifies the dialpad on-net prefix.
    public static final String PREFIX_ONNET = "";

    // Specifies one part of a dialpad off-net prefix.
    public static final String PREFIX_OFFNET = "00";

    // ------------------------------------------------------------------------- //

    // Used for Google PUSH notification.
    public final static String PUSH_C2DM_GOOGLE_ACCOUNT = "YOUR_PUSH_SENDER_ID";

    // DIDS are used more like VIRTUAL NUMBERS.
    public final static boolean DIDS_ENABLED = true;

    // Specifies the dialer website address.
    public static final String DIALER_WEBISTE = "www.dialer.example";

    // Specifies the link to the dialers "get vippie" page.
    public static final String DIALER_GET_VIPPIE = DIALER_WEBISTE;

    // Specifies the server used for user login.
    public static final String QR_LOGIN_SERVER = "https://portal.example/VUP";

    // Specifies the voipswitch server used by the reseller.
    public static final String VIPPIE_WEB_SERVER = "https://web.example";
    // Authorisation username:password pair.
    public static final String VIPPIE_AUTHORISATION = "YOUR_USERNAME:YOUR_PASSWORD";

    // Get more link in account bonus fragment
    public static final String ACCOUNT_BONUS_GET_MORE = "https://portal.example/VUP";

    // ------------------------------------------------------------------------- //

    public final static boolean TELL_FRIENDS_ENABLED = true;

    public final static boolean PLANS_ENABLED = false;
    /**
     * Holds a bare host with no scheme, unlike the https links further down; code that needs a
     * full URL gets none from this value or PLAN_INFO_TERMS_URI.
     */
    public static final String PLAN_TERMS_URI = "www.dialer.example";
    public static final String PLAN_INFO_TERMS_URI = "www.dialer.example";

    public final static boolean WEB_PAYMENTS_ENABLED = false;

    public final static boolean BONUS_ENABLED = false;

    // Specifies whether transfer is enabled
    public final static boolean TRANSFER_ENABLED = false;

    public static final String TRANSFER_URL = "";

    public final static boolean MOBILE_TOP_UP_ENABLED = false;

    public final static boolean INTRO_ENABLED = false;
    /**
     * These intro links are also bare hosts without a scheme.
     */
    public final static String INTRO_RATES_LINK = "www.dialer.example";
    public final static String INTRO_PAGE1 = "www.dialer.example";
    public final static String INTRO_PAGE2 = "www.dialer.example";
    public final static String INTRO_PAGE3 = "www.dialer.example";
    public final static String INTRO_OFFER_LINK = "www.dialer.example";
    public static final boolean WEB_INTRO = true;

    public final static boolean SHOW_FEEDBACK_MSG = false;
    public final static int SHOW_FEEDBACK_MSG_ON_LAUNCH_NR = 5;
    public final static int SHOW_FEEDBACK_MSG_ON_DAY = 2;

    public final static String GROUP_CHAT_ENABLED = "";

    public final static boolean FAVORITES_ENABLED = true;

    public final static String HELP_LINK_FAQ = "https://www.dialer.example/call-faq/";
    public final static String HELP_LINK_TWITTER = "";
    public final static String HELP_LINK_FACEBOOK = "";

    public final static boolean CALL_THROUGH_ENABLE = false;
    public final static boolean LOGIN_ONLY = false;

    public final static String CALL_THROUGH_ACCESS_NUMS_URL = "http://access.example/access_ani.xml";

    //User profile type
    public final static int REGISTRATION_TYPE = 3;
    public final static String RESELLER_DIALER_NAME = "vippie";

    public final static String REFER_URL = "";

    // Flag disables free call option
    public final static boolean DISABLE_FREE_CALLS = false;
    // Flag disables free msg option
    public final static boolean DISABLE_FREE_MSG = false;

    // Whether the phone number must be checked before allowing the login.
    public final static boolean CHECK_NUMBER_FOR_VIPPIE = false;
    // Determines whether signup / login is based on a custom topup user account
    public final static boolean IS_CUSTOM_TOPUP_LOGIN = false;

    // Facebook settings
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    /**
     * Same string as WEB_PORTAL but not derived from it, so the two can drift apart.
     */
    public static final String FACEBOOK_LINK_TO_APP = "https://portal.example/VUP";
    public static final String FACEBOOK_LINK_TO_ICON = "";

    public static final String ONLINE_SHOP_URL = "https://portal.example/VUP/osand/";

    /**
     * Lives under the same /VUP base as WEB_PORTAL and ONLINE_SHOP_URL, written out in full here.
     */
    public static final String LOGIN_FORGOT_PASSWORD_LINK = "https://portal.example/VUP/forgot-password";

    /**
     * This and DIALER_PRIVACY hold the same URL as two separate literals, so changing one leaves
     * the other pointing at the old page.
     */
    public final static String DIALER_EULA = "https://www.dialer.example/privacy-policy/";
    public final static String DIALER_PRIVACY = "https://www.dialer.example/privacy-policy/";

    public static final String RECHARGE_URL = "https://portal.example/VUP/topup?l=login&ct=currency";

    /**
     * Support e-mail address.
     */
    public static final String SUPPORT_EMAIL = "support@provider.example";

    /**
     * Set apart from SIP_PORT; the two ports change independently.
     */
    public final static int TURN_PORT = 3490;

    // Web portal address.
    public static final String WEB_PORTAL = "https://portal.example/VUP";
}
