/*
 * Gathers the app's constants as static fields: server endpoint addresses, one header image
 * address per month, holiday type keys, preference file names, and the topic, broadcast-action and
 * notification identifiers. It holds no behaviour, and other classes read these fields directly.
 */
package com.bribelor.ceyloncalendar.utility;

public class Config {

    public static String BASE_URL = "http://app.example/";
    /**
     * Both endpoint strings are built from BASE_URL once, when the class is initialised. BASE_URL
     * is not final, so assigning it later at runtime leaves these two pointing at the old base.
     */
    public static String NOTIFICATON_UPDATE_URL = BASE_URL+"v3/update.php";
    public static String REGISTER_URL = BASE_URL+"v3/register.php";

    public static String IMAGE_URL_JAN = "http://media.example/calendar/images/month/jan.png";
    public static String IMAGE_URL_FEB = "http://media.example/calendar/images/month/feb.png";
    public static String IMAGE_URL_MAR = "http://media.example/calendar/images/month/mar.png";
    public static String IMAGE_URL_APR= "http://media.example/calendar/images/month/apr.png";
    public static String IMAGE_URL_MAY = "http://media.example/calendar/images/month/may.png";
    public static String IMAGE_URL_JUN = "http://media.example/calendar/images/month/jun.png";
    public static String IMAGE_URL_JUL = "http://media.example/calendar/images/month/jul.png";
    public static String IMAGE_URL_AUG = "http://media.example/calendar/images/month/aug.png";
    public static String IMAGE_URL_SEP = "http://media.example/calendar/images/month/sep.png";
    public static String IMAGE_URL_OCT = "http://media.example/calendar/images/month/oct.png";
    public static String IMAGE_URL_NOV = "http://media.example/calendar/images/month/nov.png";
    public static String IMAGE_URL_DEC = "http://media.example/calendar/images/month/des.png";

    public static final String HOLIDAY_PUBLIC = "public";
    public static final String HOLIDAY_BANK = "bank";
    public static final String HOLIDAY_POYA = "poya";
    public static final String HOLIDAY_NON_MERCANTILE= "non-merc";

    public static String PREFERENCES_FILE_NAME = "CEYLON_CALENDAR";


    public static final String TOPIC_GLOBAL = "global";
    public static final String SHARED_PREF = "ah_firebase_CeylonCalendar";
    public static final String PUSH_NOTIFICATION = "pushNotificationCeylonCalendar";
    public static final String REGISTRATION_COMPLETE = "registrationCompleteCeylonCalendar";
    /**
     * Both notification ids hold 1987, so the two cannot be told apart by id.
     */
    public static final int NOTIFICATION_ID = 1987;
    public static final int NOTIFICATION_ID_BIG_IMAGE = 1987;



}
