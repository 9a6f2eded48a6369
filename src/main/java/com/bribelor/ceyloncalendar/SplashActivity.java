/*
 * Shows today's date in the user's chosen language, then decides whether the main screen may open
 * for the current year. onCreate picks a font and the month and weekday name arrays for that
 * language, fills the three text views, and records the month index and a formatted value for
 * today in AnalyticsApplication's static fields. Each onResume sends an analytics screen view and
 * calls checkCurrentYear, which after a short delay either runs LoadMainDataAsync or shows an
 * update dialog that cannot be dismissed. The task builds the year's holiday lists and the
 * per-month lookup arrays into AnalyticsApplication statics on a background thread, then starts
 * MainActivity with the month index and closes this screen.
 */
package com.bribelor.ceyloncalendar;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.bribelor.ceyloncalendar.pojo.Holiday;
import com.bribelor.ceyloncalendar.utility.Config;
import com.bribelor.ceyloncalendar.utility.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Keeps year, month and currentMonth from onCreate for checkCurrentYear to use, which works
 * because the activity lifecycle runs onCreate before onResume.
 */
public class SplashActivity extends AppCompatActivity{
    /**
     * Typeface for the selected language, set on the weekday and month views; it stays null when
     * the language id is not 0, 1 or 2.
     */
    private Typeface FONT;
    /**
     * Taken from the application in onCreate and used in every onResume to report this screen.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // The cast needs the running Application object to be an AnalyticsApplication, or it
        // throws ClassCastException.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        TextView dayTv = (TextView)findViewById(R.id.dayTv);
        TextView date_tv = (TextView)findViewById(R.id.dateTv);
        TextView month_tv = (TextView)findViewById(R.id.monthTv);

        // The three branches choose English, Sinhala or Tamil resources for ids 0, 1 and 2, judged
        // by the arrays and fonts they load.
        int LANG_ID= AnalyticsApplication.getLanguage(SplashActivity.this);
        String[] monthAry = null;
        String[] dayAry = null;
        if (LANG_ID==0){
            FONT = Util.fontEnglish();
            monthAry = getResources().getStringArray(R.array.month_list_en);
            dayAry = getResources().getStringArray(R.array.day_list_en);
        } else if(LANG_ID==1){
            FONT = Util.fontSinhala(SplashActivity.this);
            monthAry = getResources().getStringArray(R.array.month_list_si);
            dayAry = getResources().getStringArray(R.array.day_list_si);
        } else if(LANG_ID==2){
            FONT = Util.fontTamil(SplashActivity.this);
            monthAry = getResources().getStringArray(R.array.month_list_ta);
            dayAry = getResources().getStringArray(R.array.day_list_ta);
        }

        // Calendar.MONTH is zero-based, so it indexes monthAry directly: in March it returns 2 and
        // picks the third name. DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one gives
        // 0 to 6; a Wednesday gives 4 and reads dayAry[3].
        Calendar c = Calendar.getInstance();
        currentMonth = c.get(Calendar.MONTH);
        // Kept as a string because checkCurrentYear compares it with string forms of the year.
        year = c.get(Calendar.YEAR)+"";
        month = monthAry[c.get(Calendar.MONTH)];
        String day = c.get(Calendar.DAY_OF_MONTH)+"";
        String day_week = dayAry[c.get(Calendar.DAY_OF_WEEK)-1];
        // Stored statically so other screens can read the starting month; checkCurrentYear may
        // overwrite it.
        AnalyticsApplication.currentMonth = currentMonth;

        long dayToday = System.currentTimeMillis();
        // The current epoch milliseconds are passed to Util.formatDate as decimal text, and its
        // result is shared through a static field.
        AnalyticsApplication.todayIs = Util.formatDate(String.valueOf(dayToday));

        // Only these two views get the language font; dayTv shows digits alone and keeps its
        // layout font.
        month_tv.setTypeface(FONT);
        date_tv.setTypeface(FONT);

        dayTv.setText(day);
        // The view found by the monthTv id shows the weekday, and date_tv below shows the month
        // name.
        month_tv.setText(day_week);

        // English month names are upper-cased. Sinhala and Tamil names keep their text but get
        // explicit sizes of 50 and 25, which setTextSize(float) reads as scaled pixels and which
        // override the layout size.
        if (LANG_ID==0){
            date_tv.setText(month.toUpperCase());
        } else if(LANG_ID==1){
            date_tv.setText(month);
            date_tv.setTextSize(50);
        } else if(LANG_ID==2){
            date_tv.setText(month);
            date_tv.setTextSize(25);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the year check and its delayed work repeat each time the screen
        // comes back to the foreground.
        mTracker.setScreenName("Splash - " + AnalyticsApplication.YEAR);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Must run after onCreate has set year and month, since it dereferences both.
        checkCurrentYear();
    }

    /**
     * Result of the year check, read later by the delayed runnable.
     */
    private boolean canOpenApp = false;
    /**
     * Month index sent to MainActivity as MONTH_ID. It starts as the device month and is forced to
     * 0 in the earlier-year case.
     */
    private int currentMonth = 0;
    private String year;
    private String month;

    /**
     * The app may open when the device year equals AnalyticsApplication.YEAR, or when it equals
     * the hard-coded earlier year and the stored month name equals the English December. Example:
     * if the device year matches YEAR in June, canOpenApp is true and currentMonth stays 5.
     */
    private void checkCurrentYear(){

        if(year.equals(String.valueOf(AnalyticsApplication.YEAR))
                || (month.equals("December") && year.equals("2016"))){
            canOpenApp = true;
            // Only the earlier-year branch resets the month to 0, so the main screen opens at the
            // first month; a match on YEAR keeps the device month.
            if(year.trim().equals("2016")){
                currentMonth = 0;
                AnalyticsApplication.currentMonth = currentMonth;
            }
        }else{
            canOpenApp = false;
        }

        // The Handler is created in onResume on the main thread, so after 100 milliseconds the
        // runnable runs there, where starting an AsyncTask and showing a dialog are allowed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (canOpenApp) {
                    new LoadMainDataAsync().execute();
                } else {
                    // setCancelable(false) blocks back presses and outside touches, so the
                    // positive button is the only way out of the dialog.
                    new AlertDialog.Builder(SplashActivity.this)
                            .setCancelable(false)
                            .setTitle("Update")
                            .setMessage("Please update Ceylon Calendar app for new year.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                    try {
                                        // Tries the store app's market scheme first. If no
                                        // activity can handle it, ActivityNotFoundException leads
                                        // to the store's web page and the exception is logged.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        Util.logException("Splash", anfe.toString());
                                    }
                                    // Runs whichever intent was started, so the user never goes
                                    // back into this screen after choosing to update.
                                    finish();
                                }
                            })
                            .show();
                }
            }
        }, 100);
    }

    /**
     * A non-static inner task, so it can reach the activity's loadHoliday, currentMonth and
     * startActivity. doInBackground fills the shared static data off the main thread.
     * onPostExecute runs on the main thread only after that returns, so MainActivity starts with
     * the lists already filled.
     */
    class LoadMainDataAsync extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            loadHoliday();
            // The result string only reaches onPostExecute, which never checks it.
            return "OK";
        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);

            // Reads currentMonth at this point, after checkCurrentYear may have reset it to 0.
            startActivity(new Intent(SplashActivity.this, MainActivity.class).putExtra("MONTH_ID", currentMonth));
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            // Closing the splash removes it from the back stack, so Back from MainActivity does
            // not return here.
            finish();
        }
    }

    /**
     * Replaces every month list with a new ArrayList before adding, so a repeated run does not
     * duplicate entries. Each Holiday gets setid values 0 to 24 in list order across the year,
     * while setHolidayId follows its own numbering that is not in order. The filled lists are then
     * placed into holidayArray by month index.
     */
    private void loadHoliday() {

        AnalyticsApplication.holidayArrayListJan = new ArrayList<>();
        AnalyticsApplication.holidayArrayListFeb = new ArrayList<>();
        AnalyticsApplication.holidayArrayListMar = new ArrayList<>();
        AnalyticsApplication.holidayArrayListApr = new ArrayList<>();
        AnalyticsApplication.holidayArrayListMay = new ArrayList<>();
        AnalyticsApplication.holidayArrayListJun = new ArrayList<>();
        AnalyticsApplication.holidayArrayListJul = new ArrayList<>();
        AnalyticsApplication.holidayArrayListAug = new ArrayList<>();
        AnalyticsApplication.holidayArrayListSep = new ArrayList<>();
        AnalyticsApplication.holidayArrayListOct = new ArrayList<>();
        AnalyticsApplication.holidayArrayListNov = new ArrayList<>();
        AnalyticsApplication.holidayArrayListDec = new ArrayList<>();

        //2017 -JANUARY
        Holiday holJan1 = new Holiday();
        holJan1.setid(0);
        holJan1.setHolidayId(3);
        // The trailing marker symbols are part of the name string and are shown with it.
        holJan1.setHolidayName("Duruthu Full Moon Poya Day *†‡");
        holJan1.setHolidayDate("2017-01-12");
        // The type is one of Config's HOLIDAY_ names, which the calendar grid compares against.
        holJan1.setHolidayType(Config.HOLIDAY_POYA);
        AnalyticsApplication.holidayArrayListJan.add(holJan1);

        Holiday holJan2 = new Holiday();
        holJan2.setid(1);
        holJan2.setHolidayId(1);
        holJan2.setHolidayName("Tamil Thai Pongal Day *†‡");
        holJan2.setHolidayDate("2017-01-14");
        holJan2.setHolidayType(Config.HOLIDAY_PUBLIC);
        AnalyticsApplication.holidayArrayListJan.add(holJan2);
        //2017 -FEBRUARY
        Holiday holFeb1 = new Holiday();
        holFeb1.setid(2);
        holFeb1.setHolidayId(4);
        holFeb1.setHolidayName("National Day *†‡");
        holFeb1.setHolidayDate("2017-02-04");
        holFeb1.setHolidayType(Config.HOLIDAY_PUBLIC);
        AnalyticsApplication.holidayArrayListFeb.add(holFeb1);

        Holiday holFeb2 = new Holiday();
        holFeb2.setid(3);
        holFeb2.setHolidayId(5);
        holFeb2.setHolidayName("Navam Full Moon Poya Day *†‡");
        holFeb2.setHolidayDate("2017-02-10");
        holFeb2.setHolidayType(Config.HOLIDAY_POYA);
        AnalyticsApplication.holidayArrayListFeb.add(holFeb2);

        Holiday holFeb3 = new Holiday();
        holFeb3.setid(4);
        holFeb3.setHolidayId(6);
        holFeb3.setHolidayName("Mahasivarathri Day *†");
        holFeb3.setHolidayDate("2017-02-24");
        holFeb3.setHolidayType(Config.HOLIDAY_NON_MERCANTILE);
        AnalyticsApplication.holidayArrayListFeb.add(holFeb3);

        //2017 -MARCH
        Holiday holMar = new Holiday();
        holMar.setid(5);
        holMar.setHolidayId(7);
        holMar.setHolidayName("Medin Full Moon Poya Day *†‡");
        holMar.setHolidayDate("2017-03-12");
        holMar.setHolidayType(Config.HOLIDAY_POYA);
        AnalyticsApplication.holidayArrayListMar.add(holMar);

        //2017 -APRIL
        Holiday holApr1 = new Holiday();
        holApr1.setid(6);
        holApr1.setHolidayId(10);
        holApr1.setHolidayName("Bak Full Moon Poya Day *†‡");
        holApr1.setHolidayDate("2017-04-10");
        holApr1.setHolidayType(Config.HOLIDAY_POYA);
        AnalyticsApplication.holidayArrayListApr.add(holApr1);

        Holiday holApr2 = new Holiday();
        holApr2.setid(7);
        holApr2.setHolidayId(8);
        holApr2.setHolidayName("Day prior to Sinhala and Tamil New Year Day *†‡");
        holApr2.setHolidayDate("2017-04-13");
        holApr2.setHolidayType(Config.HOLIDAY_PUBLIC);
        AnalyticsApplication.holidayArrayListApr.add(holApr2);

        Holiday holApr3 = new Holiday();
        holApr3.setid(8);
        holApr3.setHolidayId(9);
        holApr3.setHolidayName("Sinhala and Tamil New Year Day *†‡");
        holApr3.setHolidayDate("2017-04-14");
        holApr3.setHolidayType(Config.HOLIDAY_PUBLIC);
        AnalyticsApplication.holidayArrayListApr.add(holApr3);

        // Has the same date as the entry before it; both stay as separate items in the April list,
        // so one day can carry two holidays.
        Holiday holApr4 = new Holiday();
        holApr4.setid(9);
        holApr4.setHolidayId(12);
        holApr4.setHolidayName("Good Friday *†");
        holApr4.setHolidayDate("2017-04-14");
        holApr4.setHolidayType(Config.HOLIDAY_NON_MERCANTILE);
        AnalyticsApplication.holidayArrayListApr.add(holApr4);
        //2017 -MAY
        Holiday holMay1 = new Holiday();
        holMay1.setid(10);
        holMay1.setHolidayId(13);
        holMay1.setHolidayName("May Day *†‡");
        holMay1.setHolidayDate("2017-05-01");
        holMay1.setHolidayType(Config.HOLIDAY_PUBLIC);
        AnalyticsApplication.holidayArrayListMay.add(holMay1);

        Holiday holMay2 = new Holiday();
        holMay2.setid(11);
        holMay2.setHolidayId(14);
        holMay2.setHolidayName("Wesak Full Moon Poya Day *†‡");
        holMay2.setHolidayDate("2017-05-10");
        holMay2.setHolidayType(Config.HOLIDAY_POYA);
        AnalyticsApplication.holidayArrayListMay.add(holMay2);

        Holiday holMay3 = new Holiday();
        holMay3.setid(12);
        holMay3.setHolidayId(15);
        holMay3.setHolidayName("Day following Wesak Full Moon Poya Day *†‡");
        holMay3.setHolidayDate("2017-05-11");
        // Uses the poya type even though it is the day after, so any code comparing types treats
        // it like the full-moon day.
        holMay3.setHolidayType(Config.HOLIDAY_POYA);
        AnalyticsApplication.holidayArrayListMay.add(holMay3);
        //2017 -JUNE
        Holiday holJun1 = new Holiday();
        holJun1.setid(13);
        holJun1.setHolidayId(16);
        holJun1.setHolidayName("Poson Full Moon Poya Day *†");
        holJun1.setHolidayDate("2017-06-08");
        holJun1.setHolidayType(Config.HOLIDAY_POYA);
        AnalyticsApplication.holidayArrayListJun.add(holJun1);

        Holiday holJun2 = new Holiday();
        holJun2.setid(14);
        holJun2.setHolidayId(19);
        holJun2.setHolidayName("Id-Ul-Fitr (Ramazan Festival Day) *†");
        holJun2.setHolidayDate("2017-06-26");
        holJun2.setHolidayType(Config.HOLIDAY_NON_MERCANTILE);
        AnalyticsApplication.holidayArrayListJun.add(holJun2);
        //2017 -JULY
        Holiday holJul = new Holiday();
        holJul.setid(15);
        holJul.setHolidayId(17);
        holJul.setHolidayName("Esala Full Moon Poya Day *†‡");
        holJul.setHolidayDate("2017-07-08");
        holJul.setHolidayType(Config.HOLIDAY_POYA);
        AnalyticsApplication.holidayArrayListJul.add(holJul);
        //2017 -AUGUST
        Holiday holAug = new Holiday();
        holAug.setid(16);
        holAug.setHolidayId(20);
        holAug.setHolidayName("Nikini Full Moon Poya Day *†‡");
        holAug.setHolidayDate("2017-08-07");
        holAug.setHolidayType(Config.HOLIDAY_POYA);
        AnalyticsApplication.holidayArrayListAug.add(holAug);
        //2017 -SEPTEMBER
        Holiday holSep1 = new Holiday();
        holSep1.setid(17);
        holSep1.setHolidayId(22);
        holSep1.setHolidayName("Id-Ul-Alha (Hadji Festival Day) *†");
        holSep1.setHolidayDate("2017-09-01");
        holSep1.setHolidayType(Config.HOLIDAY_NON_MERCANTILE);
        AnalyticsApplication.holidayArrayListSep.add(holSep1);

        Holiday holSep2 = new Holiday();
        holSep2.setid(18);
        holSep2.setHolidayId(21);
        holSep2.setHolidayName("Binara Full Moon Poya Day *†‡");
        holSep2.setHolidayDate("2017-09-05");
        holSep2.setHolidayType(Config.HOLIDAY_POYA);
        AnalyticsApplication.holidayArrayListSep.add(holSep2);
        //2017 -OCTOBER
        Holiday holOct1 = new Holiday();
        holOct1.setid(19);
        holOct1.setHolidayId(23);
        holOct1.setHolidayName("Vap Full Moon Poya Day *†‡");
        holOct1.setHolidayDate("2017-10-05");
        holOct1.setHolidayType(Config.HOLIDAY_POYA);
        AnalyticsApplication.holidayArrayListOct.add(holOct1);

        Holiday holOct2 = new Holiday();
        holOct2.setid(20);
        holOct2.setHolidayId(24);
        holOct2.setHolidayName("Deepavali Festival Day *†");
        holOct2.setHolidayDate("2017-10-18");
        holOct2.setHolidayType(Config.HOLIDAY_NON_MERCANTILE);
        AnalyticsApplication.holidayArrayListOct.add(holOct2);
        //2017 -NOVEMBER
        Holiday holNov = new Holiday();
        holNov.setid(21);
        holNov.setHolidayId(25);
        holNov.setHolidayName("Il Full Moon Poya Day *†‡");
        holNov.setHolidayDate("2017-11-03");
        holNov.setHolidayType(Config.HOLIDAY_POYA);
        AnalyticsApplication.holidayArrayListNov.add(holNov);
        //2017 -DECEMBER
        Holiday holDes1 = new Holiday();
        holDes1.setid(22);
        holDes1.setHolidayId(2);
        holDes1.setHolidayName("Milad-Un-Nabi (Holy Prophet’s Birthday) *†‡");
        holDes1.setHolidayDate("2017-12-01");
        holDes1.setHolidayType(Config.HOLIDAY_PUBLIC);
        AnalyticsApplication.holidayArrayListDec.add(holDes1);

        Holiday holDes2 = new Holiday();
        holDes2.setid(23);
        holDes2.setHolidayId(26);
        holDes2.setHolidayName("Unduvap Full Moon Poya Day *†‡");
        holDes2.setHolidayDate("2017-12-03");
        holDes2.setHolidayType(Config.HOLIDAY_POYA);
        AnalyticsApplication.holidayArrayListDec.add(holDes2);

        Holiday holDes3 = new Holiday();
        holDes3.setid(24);
        holDes3.setHolidayId(27);
        holDes3.setHolidayName("Christmas Day *†‡");
        holDes3.setHolidayDate("2017-12-25");
        holDes3.setHolidayType(Config.HOLIDAY_PUBLIC);
        AnalyticsApplication.holidayArrayListDec.add(holDes3);

        //assign monthly holiday lists
        AnalyticsApplication.holidayArray[0] = AnalyticsApplication.holidayArrayListJan;
        // Slots 0 to 11 match Calendar.MONTH and the MONTH_ID extra, so holidayArray[currentMonth]
        // is the list for the month MainActivity opens on.
        AnalyticsApplication.holidayArray[1] = AnalyticsApplication.holidayArrayListFeb;
        AnalyticsApplication.holidayArray[2] = AnalyticsApplication.holidayArrayListMar;
        AnalyticsApplication.holidayArray[3] = AnalyticsApplication.holidayArrayListApr;
        AnalyticsApplication.holidayArray[4] = AnalyticsApplication.holidayArrayListMay;
        AnalyticsApplication.holidayArray[5] = AnalyticsApplication.holidayArrayListJun;
        AnalyticsApplication.holidayArray[6] = AnalyticsApplication.holidayArrayListJul;
        AnalyticsApplication.holidayArray[7] = AnalyticsApplication.holidayArrayListAug;
        AnalyticsApplication.holidayArray[8] = AnalyticsApplication.holidayArrayListSep;
        AnalyticsApplication.holidayArray[9] = AnalyticsApplication.holidayArrayListOct;
        AnalyticsApplication.holidayArray[10] = AnalyticsApplication.holidayArrayListNov;
        AnalyticsApplication.holidayArray[11] = AnalyticsApplication.holidayArrayListDec;

        //assign more event array
        AnalyticsApplication.moreEventArray[0] = AnalyticsApplication.janMoreAryLst;
        // These lists are not created or filled here, so each slot gets whatever list the matching
        // static field holds when this runs.
        AnalyticsApplication.moreEventArray[1] = AnalyticsApplication.febMoreAryLst;
        AnalyticsApplication.moreEventArray[2] = AnalyticsApplication.marMoreAryLst;
        AnalyticsApplication.moreEventArray[3] = AnalyticsApplication.aprMoreAryLst;
        AnalyticsApplication.moreEventArray[4] = AnalyticsApplication.mayMoreAryLst;
        AnalyticsApplication.moreEventArray[5] = AnalyticsApplication.junMoreAryLst;
        AnalyticsApplication.moreEventArray[6] = AnalyticsApplication.julMoreAryLst;
        AnalyticsApplication.moreEventArray[7] = AnalyticsApplication.augMoreAryLst;
        AnalyticsApplication.moreEventArray[8] = AnalyticsApplication.sepMoreAryLst;
        AnalyticsApplication.moreEventArray[9] = AnalyticsApplication.octMoreAryLst;
        AnalyticsApplication.moreEventArray[10] = AnalyticsApplication.novMoreAryLst;
        AnalyticsApplication.moreEventArray[11] = AnalyticsApplication.desMoreAryLst;

        // Month image URLs come from Config constants and use the same zero-based month index as
        // the two arrays above.
        AnalyticsApplication.monthImageAry[0] = Config.IMAGE_URL_JAN;
        AnalyticsApplication.monthImageAry[1] = Config.IMAGE_URL_FEB;
        AnalyticsApplication.monthImageAry[2] = Config.IMAGE_URL_MAR;
        AnalyticsApplication.monthImageAry[3] = Config.IMAGE_URL_APR;
        AnalyticsApplication.monthImageAry[4] = Config.IMAGE_URL_MAY;
        AnalyticsApplication.monthImageAry[5] = Config.IMAGE_URL_JUN;
        AnalyticsApplication.monthImageAry[6] = Config.IMAGE_URL_JUL;
        AnalyticsApplication.monthImageAry[7] = Config.IMAGE_URL_AUG;
        AnalyticsApplication.monthImageAry[8] = Config.IMAGE_URL_SEP;
        AnalyticsApplication.monthImageAry[9] = Config.IMAGE_URL_OCT;
        AnalyticsApplication.monthImageAry[10] = Config.IMAGE_URL_NOV;
        AnalyticsApplication.monthImageAry[11] = Config.IMAGE_URL_DEC;
    }

}
