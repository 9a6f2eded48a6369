/*
 * Holds process-wide static state for the calendar screens (the year, per-month image names, extra
 * event strings and holiday lists) together with helpers that read and write user settings in
 * SharedPreferences. Nearly every helper opens Config.PREFERENCES_FILE_NAME in private mode and
 * writes with apply(), so the disk write is asynchronous but later reads in the same process see
 * the new value. Settings are stored under fixed string keys, and each getter supplies its own
 * default when a key is absent. It also lazily creates one Google Analytics tracker per
 * Application instance.
 */
package com.bribelor.ceyloncalendar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.bribelor.ceyloncalendar.fmc.RegistrationIntentService;
import com.bribelor.ceyloncalendar.pojo.Holiday;
import com.bribelor.ceyloncalendar.utility.Config;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class AnalyticsApplication extends Application {

    /**
     * Static, so one flag is shared by every activity in the process; it is changed only through
     * activityRun and activityClose.
     */
    private static boolean activityVisible;

    /**
     * In-memory flag that is separate from the SETTINGS_UPDATED preference read by
     * isSettingsUpdated(Activity); none of the methods shown here change it.
     */
    public static boolean isSettingsUpdated = false;

    public static int YEAR = 2017;
    /**
     * Day counts indexed from 0 for January to 11 for December.
     */
    public static int[] monthDaysAry = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    public static boolean isLoadAppPermission = false, isCanReadCalendar = false;

    public static int selectedMonth = 0;
    public static int currentMonth = 0;

    public static boolean isEventHighlight=false;
    public static String[] monthImageAry = new String[12];
    /**
     * Raw array creation is needed because Java cannot create generic arrays, so this is an
     * unchecked assignment; all twelve slots start null until assigned.
     */
    public static ArrayList<String>[] moreEventArray = new ArrayList[12];
    public static ArrayList<Holiday>[] holidayArray = new ArrayList[12];

    /**
     * Twelve per-month lists, created empty when the class loads.
     */
    public static ArrayList<String> janMoreAryLst = new ArrayList<>(), febMoreAryLst = new ArrayList<>(), marMoreAryLst = new ArrayList<>(),
            aprMoreAryLst = new ArrayList<>(), mayMoreAryLst = new ArrayList<>(), junMoreAryLst = new ArrayList<>(),
            julMoreAryLst = new ArrayList<>(), augMoreAryLst = new ArrayList<>(), sepMoreAryLst = new ArrayList<>(),
            octMoreAryLst = new ArrayList<>(), novMoreAryLst = new ArrayList<>(), desMoreAryLst = new ArrayList<>();

    /**
     * Unlike the lists above, these start null until some caller assigns them.
     */
    public static ArrayList<Holiday> holidayArrayListJan, holidayArrayListFeb,
            holidayArrayListMar, holidayArrayListApr, holidayArrayListMay, holidayArrayListJun, holidayArrayListJul,
            holidayArrayListAug, holidayArrayListSep, holidayArrayListOct, holidayArrayListNov, holidayArrayListDec;

    public static boolean isReload=false;
    public static String todayIs;

    private Tracker mTracker;
    /**
     * Synchronized, so concurrent first callers cannot create two trackers; the first call builds
     * the tracker from the R.xml.global_tracker configuration and later calls return the same
     * instance.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityRun() {
        activityVisible = true;
    }

    public static void activityClose() {
        activityVisible = false;
    }

    /**
     * The value stored here is what getStartDayWeek returns; it returns 0 if this has never been
     * called.
     */
    public static void setStartDayWeek(Activity activity,int dayId) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor signUpEditor = sharedPreferences.edit();
        signUpEditor.putInt("START_DAY", dayId);
        signUpEditor.apply();
    }

    public static int getStartDayWeek(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt("START_DAY", 0);
    }

    public static boolean isFcmSaved(RegistrationIntentService mainActivity) {
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        boolean isSaved = sharedPreferences.getBoolean("IS_FCM_SAVED_CEYLON_CALENDAR", false);
        return isSaved;
    }

    /**
     * status is a boxed Boolean, so passing null fails with a NullPointerException when putBoolean
     * unboxes it.
     */
    public static void saveFcmToken(RegistrationIntentService activity, Boolean status) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor signUpEditor = sharedPreferences.edit();
        signUpEditor.putBoolean("IS_FCM_SAVED_CEYLON_CALENDAR", status);
        signUpEditor.apply();
    }

    public static void storeRegIdInPref(Context context, String token) {
        // A separate preferences file from Config.PREFERENCES_FILE_NAME.
        SharedPreferences pref = context.getSharedPreferences(Config.SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regIdCeylonCalendar", token);
        editor.apply();
    }

    public static void savePermission(Activity activity, Boolean status) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor signUpEditor = sharedPreferences.edit();
        signUpEditor.putBoolean("IS_PERMISSION_SAVED_CEYLON_CALENDAR", status);
        signUpEditor.apply();
    }

    public static boolean getPermission(Activity mainActivity) {
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        boolean isSaved = sharedPreferences.getBoolean("IS_PERMISSION_SAVED_CEYLON_CALENDAR", false);
        return isSaved;
    }


    /**
     * Records the highlight choice and also raises the SETTINGS_UPDATED flag through a second
     * editor, so two separate apply() writes happen.
     */
    public static void eventLightUpdate(Activity activity,boolean status) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor signUpEditor = sharedPreferences.edit();
        signUpEditor.putBoolean("EVENT_LIGHT", status);
        signUpEditor.apply();
        setSettingsUpdate(activity,true);
    }

    public static boolean isSettingsUpdated(Activity mainActivity) {
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        boolean isSaved = sharedPreferences.getBoolean("SETTINGS_UPDATED", false);
        return isSaved;
    }

    public static void setSettingsUpdate(Activity activity, boolean status) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor signUpEditor = sharedPreferences.edit();
        signUpEditor.putBoolean("SETTINGS_UPDATED", status);
        signUpEditor.apply();
    }

    /**
     * HelpActivity maps 0, 1 and 2 to English, Sinhala and Tamil; 0 is returned when nothing has
     * been stored.
     */
    public static int getLanguage(Activity mainActivity) {
        SharedPreferences sharedPreferences =mainActivity.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        int language= sharedPreferences.getInt("CEYLON_LANGUAGE", 0);
        return language;
    }

    public static void setLanguage(Activity activity, int langCode) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor signUpEditor = sharedPreferences.edit();
        signUpEditor.putInt("CEYLON_LANGUAGE", langCode);
        signUpEditor.apply();
    }

    public static boolean isReloadNow(Activity mainActivity){
        SharedPreferences sharedPreferences =mainActivity.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("EVENT_RELOAD", false);
    }

    public static void setReloadNow(Activity activity, boolean status) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor signUpEditor = sharedPreferences.edit();
        signUpEditor.putBoolean("EVENT_RELOAD", status);
        signUpEditor.apply();
    }

    /**
     * noti_id 1 writes the holiday level and 2 writes the promotion level; any other id writes
     * nothing, although apply() still runs on an empty edit.
     */
    public static void notificationUpdate(Activity activity,int noti_id,int status) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor signUpEditor = sharedPreferences.edit();
        if(noti_id==1){
            signUpEditor.putInt("NOTIFICATION_HOLIDAY", status);
        }else if(noti_id==2){
            signUpEditor.putInt("NOTIFICATION_PROMOTION", status);
        }
        signUpEditor.apply();
    }

    /**
     * Never returns null, because the primitive from getBoolean is boxed.
     */
    public static Boolean getEventLightStatus(Activity mainActivity) {
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        boolean event_light_status = sharedPreferences.getBoolean("EVENT_LIGHT", false);
        return event_light_status;
    }

    /**
     * Returns {holiday, promotion}, each defaulting to 1 when unset; for example, after only
     * notificationUpdate(activity, 2, 0) the result is {1, 0}.
     */
    public static Integer[] getNotificationStatus(Activity mainActivity) {
        SharedPreferences mypref = mainActivity.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        int noti_holi = mypref.getInt("NOTIFICATION_HOLIDAY", 1);
        int noti_promo = mypref.getInt("NOTIFICATION_PROMOTION", 1);
        Integer[] noti_level = {noti_holi, noti_promo};
        return noti_level;
    }


}
