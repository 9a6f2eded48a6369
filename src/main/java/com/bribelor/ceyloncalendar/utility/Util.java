/*
 * Static helpers shared by the app's screens and services. They format epoch-millisecond strings
 * as dates, restart the app, check connectivity, show dialogs, read the device id, open the system
 * calendar to add or view an event, expand multi-day holidays into per-month date lists, load
 * fonts and log to Logcat and Firebase Crash. Much of the state they touch lives in static fields
 * on AnalyticsApplication: the display YEAR, the twelve month lists and the reload and permission
 * flags.
 */
package com.bribelor.ceyloncalendar.utility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.bribelor.ceyloncalendar.AnalyticsApplication;
import com.bribelor.ceyloncalendar.SettingsActivity;
import com.bribelor.ceyloncalendar.fmc.RegistrationIntentService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crash.FirebaseCrash;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Util {

    /**
     * viewCalendarEvent appends "/" and an event id to this base to address one event.
     */
    public static final String CONTENT_URI = "content://com.android.calendar/events";
    public static final int READ_CALENDAR_PERMISSIONS_REQUEST = 123;
    public static final String EXTRA_EVENT_BEGIN_TIME = "beginTime";
    public static final String EXTRA_EVENT_END_TIME = "endTime";
    public static final String DTSTART = "dtstart";
    public static final String DTEND = "dtend";
    public static final String TITLE = "title";


    /**
     * Takes epoch milliseconds as a decimal string and formats them in the default zone and
     * locale, e.g. "0" in UTC gives "Jan 01, 1970 - Thursday 00:00". A non-numeric or null input
     * throws here, unlike formatDateTime.
     */
    public static String formatDateTimeLong(String dateIs) {
        long millisecond = Long.parseLong(dateIs);
        String dateString = new SimpleDateFormat("MMM dd, yyyy - EEEE HH:mm").format(new Date(millisecond));
        return dateString;
    }

    /**
     * On a bad input the failure is logged and a single space is returned, not an empty string.
     */
    public static String formatDateTime(String dateIs) {
        String dateString = " ";
        try {
            long millisecond = Long.parseLong(dateIs);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            dateString = format.format(new Date(millisecond));
        } catch (Exception e) {
            Util.logException("UtilFormatDt",e.toString());
        }
        return dateString;
    }

    /**
     * Same input rule as formatDateTimeLong, date part only, and a bad number throws to the
     * caller.
     */
    public static String formatDate(String dateIs) {
        long millisecond = Long.parseLong(dateIs);
        String dateString = new SimpleDateFormat("yyyy-MM-dd").format(new Date(millisecond));
        return dateString;
    }


    /**
     * Clears the one-shot flags first. If a permission load was pending, calendar reading is
     * marked allowed and saved. Then the app's launcher intent is started as a fresh task and this
     * activity finishes. If the launch intent is missing, the failure is logged before finish()
     * runs, so the activity stays open.
     */
    public static void appRestart(Activity activity) {
        try {
            if (AnalyticsApplication.isLoadAppPermission){
                AnalyticsApplication.isLoadAppPermission = false;
                AnalyticsApplication.isCanReadCalendar = true;
                AnalyticsApplication.savePermission(activity,true);
            }
            if (AnalyticsApplication.isReload){
                AnalyticsApplication.isReload = false;
            }
            Intent i = activity.getPackageManager()
                    .getLaunchIntentForPackage("com.bribelor.ceyloncalendar");
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
            activity.finish();
        }catch (Exception e){
            Util.logException("Util_Restart",e.toString());
        }
    }


    /**
     * True when any network whose type name is WIFI or MOBILE reports connected. Networks of other
     * type names do not count.
     */
    public static boolean isNetworkAvailable(Activity activity) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            if(ni.getTypeName().equalsIgnoreCase("WIFI") && ni.isConnected()) {
                haveConnectedWifi = true;
            }

            if(ni.getTypeName().equalsIgnoreCase("MOBILE") && ni.isConnected()) {
                haveConnectedMobile = true;
            }
        }

        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Shows one confirm button. The activity finishes when it is tapped only if shouldExit is
     * true.
     */
    public static void showAlertMessage(final Activity activity, String title, String message, final Boolean shouldExit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (shouldExit) {
                    activity.finish();
                }
            }
        }).show();
    }


    /**
     * Returns the Settings.Secure ANDROID_ID for this device. getFCMDeviceId reads the same value
     * from a service's resolver.
     */
    public static String getDeviceId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getFCMDeviceId(RegistrationIntentService activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * eventDate must be "yyyy-MM-dd". The system calendar editor opens prefilled from 08:00 to
     * 10:00 local time that day, with an empty title. Whether it opened is then passed to
     * setReloadNow either way.
     */
    public static void addEvent(Activity activity,String eventDate){
        boolean status = true;
        try {
            String [] dateAry =eventDate.split("-");
            Calendar beginTime = Calendar.getInstance();
            Calendar endTime = Calendar.getInstance();
            // Calendar months are zero-based, so "2024-03-15" becomes set(2024, 2, 15, 8, 0),
            // which is 15 March. Seconds and milliseconds keep the values getInstance() took from
            // the current time.
            beginTime.set(Integer.valueOf(dateAry[0]),Integer.valueOf(dateAry[1])-1,Integer.valueOf(dateAry[2]),8, 0);
            endTime.set(Integer.valueOf(dateAry[0]),Integer.valueOf(dateAry[1])-1,Integer.valueOf(dateAry[2]),10, 0);
            Intent intent = new Intent(Intent.ACTION_EDIT)
                    .setType("vnd.android.cursor.item/event")
                    .putExtra(TITLE, "")
                    .putExtra(CalendarContract.Events.DESCRIPTION, "Ceylon Calendar - "+AnalyticsApplication.YEAR)
                    .putExtra(EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                    .putExtra(EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }catch (Exception e){
            // A malformed date or no app able to handle the intent lands here.
            status = false;
            Util.logException("Util addEvent",e.toString());
        }
        AnalyticsApplication.setReloadNow(activity, status);
    }

    /**
     * Opens the stored event by id. The begin and end times arrive as millisecond strings, and a
     * non-numeric one is caught below and reported as a failed status.
     */
    public static void viewCalendarEvent(Activity activity, int calendarEventID,String startDate,String endDate){
        boolean status = true;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(CONTENT_URI+"/"+calendarEventID))
                    .putExtra(EXTRA_EVENT_BEGIN_TIME, Long.parseLong(startDate))
                    .putExtra(EXTRA_EVENT_END_TIME, Long.parseLong(endDate))
                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);

        }catch (Exception e){
            status = false;
            Util.logException("Util viewCalEnt",e.toString());
        }
        AnalyticsApplication.setReloadNow(activity, status);
    }


    /**
     * Appends each day after stDate, up to and including endDate, to the AnalyticsApplication list
     * for its month, but only for days in YEAR. The start day itself is never added. Example:
     * "2024-01-30" to "2024-02-02" gives 3 days, so 2024-01-31 goes to January and 2024-02-01 and
     * 2024-02-02 go to February. Returns the day count, or 0 when parsing fails. Lists are
     * appended without checks, so repeating a range adds its dates again.
     */
    public static long generateMoreDates(String stDate,String endDate){
        String dt = stDate; // Start date
        int YY;
        int MM;
        int getDay = (int) dayBetween(stDate,endDate);
        // An end date on or before the start date, or a date dayBetween could not parse, gives a
        // count of 0 or less and adds nothing.
        if (getDay > 0){
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Calendar c = Calendar.getInstance();
                c.setTime(sdf.parse(dt));
                for (int d=0;getDay>d;d++){
                    c.add(Calendar.DATE, 1);  // number of days to add
                    dt = sdf.format(c.getTime());  // dt is now the new date
                    YY = c.get(Calendar.YEAR);
                    MM = c.get(Calendar.MONTH);
                    // Days that fall in another year are counted but not stored. A range from
                    // 2024-12-30 to 2025-01-02 stores only 2024-12-31 when YEAR is 2024.
                    if (YY == AnalyticsApplication.YEAR){
                        if (MM == 0) {
                            AnalyticsApplication.janMoreAryLst.add(dt);
                        } else if (MM == 1) {
                            AnalyticsApplication.febMoreAryLst.add(dt);
                        } else if (MM == 2) {
                            AnalyticsApplication.marMoreAryLst.add(dt);
                        } else if (MM == 3) {
                            AnalyticsApplication.aprMoreAryLst.add(dt);
                        } else if (MM == 4) {
                            AnalyticsApplication.mayMoreAryLst.add(dt);
                        } else if (MM == 5) {
                            AnalyticsApplication.junMoreAryLst.add(dt);
                        } else if (MM == 6) {
                            AnalyticsApplication.julMoreAryLst.add(dt);
                        } else if (MM == 7) {
                            AnalyticsApplication.augMoreAryLst.add(dt);
                        } else if (MM == 8) {
                            AnalyticsApplication.sepMoreAryLst.add(dt);
                        } else if (MM == 9) {
                            AnalyticsApplication.octMoreAryLst.add(dt);
                        } else if (MM == 10) {
                            AnalyticsApplication.novMoreAryLst.add(dt);
                        } else if (MM == 11) {
                            AnalyticsApplication.desMoreAryLst.add(dt);
                        }
                    }
                }
            }catch (ParseException e){
                // Nothing has been added when this is reached, because the only parse comes before
                // the loop.
                getDay = 0;
                Util.logException("Util genMoreDay",e.toString());
            }
        }
        return getDay;
    }

    /**
     * Both dates are "yyyy-MM-dd" in the default zone. The difference is rounded to whole days,
     * so a daylight-saving hour between them loses no day, and a parse error returns 0.
     */
    public static long dayBetween(String stDate,String enDate){
        long getDay = 0;
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date1 = myFormat.parse(stDate);
            Date date2 = myFormat.parse(enDate);
            long diff = date2.getTime() - date1.getTime();
            // In a zone where the clocks move forward that night, two consecutive dates are 23
            // hours apart, and 23/24 ≈ 0.96 rounds to 1. An end date before the start date gives a
            // negative count.
            getDay = Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
        } catch (ParseException e) {
            Util.logException("Util dayBtwn",e.toString());
        }
        return getDay;
    }

    /**
     * "Yes" opens SettingsActivity and "No" only closes the dialog.
     */
    public static void showPermissionMessage(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Calendar Permission")
                .setMessage("Can't show your appointment list without your device's calendar permission. Please enable Calendar permissions and try again.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(activity,SettingsActivity.class));
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * Sends one Analytics event hit with just a category and an action, with no label or value.
     */
    public static void eventAnalytics(Tracker mTracker, String category, String action) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
    }

    /**
     * The English font is the system default, while the other two are built from bundled asset
     * files each time they are called.
     */
    public static Typeface fontEnglish() {
        Typeface font = Typeface.DEFAULT;
        return font;
    }
    public static Typeface fontSinhala(Activity activity) {
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/malithi_si.ttf");
        return font;
    }
    public static Typeface fontTamil(Activity activity) {
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/bamini_ta.ttf");
        return font;
    }

    /**
     * Writes an error to Logcat and reports a non-fatal to Firebase Crash with the message
     * "tag-err". The reported stack trace is that of the new Exception made here, not of the
     * original failure.
     */
    public static void logException(String activity, String err) {
        Log.e(activity, err);
        FirebaseCrash.report(new Exception(activity+"-"+err));
    }

    /**
     * Writes a debug line and adds the same text to the Firebase Crash log that goes with later
     * reports.
     */
    public static void AppLog(String event, String action) {
        Log.d(event, action);
        FirebaseCrash.log(event+" "+action);
    }


}
