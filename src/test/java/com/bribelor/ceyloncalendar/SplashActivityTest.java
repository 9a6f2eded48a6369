/*
 * Robolectric checks of SplashActivity. Each test stores a language code before building the
 * activity, lets 100 ms of main-looper work run, and then reads the views and the latest dialog.
 * Two tests compare the date fields with today's entries from the English or Sinhala string
 * arrays. The other two make only one store address resolvable and check that the dialog's
 * positive button opens that address and finishes the activity.
 */
package com.bribelor.ceyloncalendar;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static final String STORE = "market://details?id=com.bribelor.ceyloncalendar";
    private static final String WEB = "https://play.google.com/store/apps/details?id=com.bribelor.ceyloncalendar";

    /**
     * Language 0 is checked against the English arrays and 1 against the Sinhala ones. commit()
     * writes before it returns, so the value is stored before setup() creates the activity.
     */
    private SplashActivity start(int language) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("CEYLON_CALENDAR", 0).edit().putInt("CEYLON_LANGUAGE", language).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs main-looper tasks that fall due within the next 100 ms, so any such work has run
        // before the tests look.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return splash;
    }

    private static String text(SplashActivity splash, int id) {
        return ((TextView) splash.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTodayInEnglishAndAsksForTheUpdate() {
        SplashActivity splash = start(0);
        Calendar today = Calendar.getInstance();
        String[] months = splash.getResources().getStringArray(R.array.month_list_en);
        String[] days = splash.getResources().getStringArray(R.array.day_list_en);

        assertEquals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), text(splash, R.id.dayTv));
        // DAY_OF_WEEK counts from 1 for Sunday to 7 for Saturday, so a Wednesday (4) selects
        // days[3]. monthTv is the view expected to show the weekday.
        assertEquals(days[today.get(Calendar.DAY_OF_WEEK) - 1], text(splash, R.id.monthTv));
        // MONTH starts at 0 for January, so March (2) selects months[2]. The English month is
        // expected in capitals, while the Sinhala one is compared as is.
        assertEquals(months[today.get(Calendar.MONTH)].toUpperCase(), text(splash, R.id.dateTv));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please update Ceylon Calendar app for new year.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void showsTodayInSinhalaWithItsFont() {
        SplashActivity splash = start(1);
        Calendar today = Calendar.getInstance();
        String[] months = splash.getResources().getStringArray(R.array.month_list_si);
        String[] days = splash.getResources().getStringArray(R.array.day_list_si);
        TextView month = (TextView) splash.findViewById(R.id.dateTv);

        assertEquals(months[today.get(Calendar.MONTH)], month.getText().toString());
        assertEquals(days[today.get(Calendar.DAY_OF_WEEK) - 1], text(splash, R.id.monthTv));
        // Only proves that the month view no longer uses the default typeface, not which font it
        // has.
        assertNotEquals(Typeface.DEFAULT, month.getTypeface());
    }

    @Test
    public void updateOpensTheStoreAppAndLeaves() {
        assertUpdateOpens(STORE);
    }

    @Test
    public void updateOpensTheWebListingWithoutAStoreApp() {
        assertUpdateOpens(WEB);
    }

    /** With only the given address answered, the Update button opens it and the splash leaves. */
    private void assertUpdateOpens(String uri) {
        // With this on, starting an activity that no registered ResolveInfo answers throws
        // ActivityNotFoundException, so only the address passed to answer() can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        answer(uri);
        SplashActivity splash = start(0);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity gives the earliest started intent not yet taken, so this checks
        // the first activity the button started.
        assertEquals(Uri.parse(uri), shadowOf(splash).getNextStartedActivity().getData());
        assertTrue(splash.isFinishing());
    }

    /** Lets one installed activity answer views of the given address. */
    private static void answer(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        // Later intents equal in action and data to this one resolve to info; a view intent for
        // the other address finds nothing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }
}
