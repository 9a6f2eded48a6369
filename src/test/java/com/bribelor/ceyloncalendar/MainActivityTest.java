/*
 * Robolectric tests of MainActivity's screen and menu. Each test stores settings with
 * Screens.settings, then opens the activity on a chosen month with Screens.openMain. They check
 * the pager and tabs per language, the banner and button margin with and without network, and the
 * button hiding during a drag. They also check the calendar permission request and its two
 * results, and what the about, feedback and help items start.
 */
package com.bribelor.ceyloncalendar;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribelor.ceyloncalendar.utility.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A TabLayout's first child is the strip holding one view per tab; the label is the first
     * TextView found inside. A tab with no TextView fails the test.
     */
    private static TextView tab(TabLayout tabs, int position) {
        ViewGroup tab = (ViewGroup) ((ViewGroup) tabs.getChildAt(0)).getChildAt(position);
        for (int i = 0; i < tab.getChildCount(); i++) {
            if (tab.getChildAt(i) instanceof TextView) {
                return (TextView) tab.getChildAt(i);
            }
        }
        throw new AssertionError("no text in tab " + position);
    }

    /**
     * eventFab is static on MainActivity, so the parameter only mirrors the other helpers.
     */
    private static int fabBottomMargin(MainActivity main) {
        return ((CoordinatorLayout.LayoutParams) MainActivity.eventFab.getLayoutParams()).bottomMargin;
    }

    /**
     * Converts dp to pixels by truncation: at density 1.5, 55 dp gives 82 px.
     */
    private static int dp(MainActivity main, int dp) {
        return (int) (dp * main.getResources().getDisplayMetrics().density);
    }

    @Test
    public void opensOnTheSplashMonthWithTheBannerOnline() {
        // English is stored and the calendar permission is granted.
        Screens.settings(0, 0, true);
        MainActivity main = Screens.openMain(3);

        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // One page per month, opened on index 3, April.
        assertEquals(12, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs_en);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("April", tabs.getTabAt(3).getText().toString());
        // English uses tabs_en; the Sinhala strip stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.tabs_si).getVisibility());
        assertNotNull(((ImageView) main.findViewById(R.id.header)).getDrawable());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        // Online, the banner is shown and the button sits 55 dp up, above it.
        assertEquals(dp(main, 55), fabBottomMargin(main));
    }

    @Test
    public void offlineTheBannerIsGoneAndTheButtonMovesDown() {
        Screens.settings(0, 0, true);
        // Offline, the banner is hidden and the button drops to a 16 dp margin.
        Screens.network(false);
        MainActivity main = Screens.openMain(3);

        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(dp(main, 16), fabBottomMargin(main));
    }

    @Test
    public void sinhalaAndTamilTabsUseTheirNamesAndFonts() {
        // Sinhala uses its own tabs_si strip.
        Screens.settings(1, 0, true);
        MainActivity sinhala = Screens.openMain(0);
        TabLayout tabs = (TabLayout) sinhala.findViewById(R.id.tabs_si);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(View.GONE, sinhala.findViewById(R.id.tabs_en).getVisibility());
        assertEquals(sinhala.getResources().getStringArray(R.array.month_list_si)[0], tab(tabs, 0).getText().toString());
        assertNotEquals(Typeface.DEFAULT, tab(tabs, 0).getTypeface());

        // Tamil reuses tabs_en, but with Tamil month names and its own typeface.
        Screens.settings(2, 0, true);
        MainActivity tamil = Screens.openMain(0);
        tabs = (TabLayout) tamil.findViewById(R.id.tabs_en);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(tamil.getResources().getStringArray(R.array.month_list_ta)[11], tab(tabs, 11).getText().toString());
        assertNotEquals(Typeface.DEFAULT, tab(tabs, 11).getTypeface());
    }

    @Test
    public void theButtonHidesWhileAPageIsDragged() {
        Screens.settings(0, 0, true);
        MainActivity main = Screens.openMain(3);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // One down time is shared by the whole synthetic gesture.
        long now = SystemClock.uptimeMillis();

        // Down at x 300, then moves to 250 and 150: a 150 px leftward drag.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 250, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 150, 300, 0));
        Screens.settle();
        // While the page is being dragged the button must not be visible.
        assertNotEquals(View.VISIBLE, MainActivity.eventFab.getVisibility());

        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 150, 300, 0));
        Screens.settle();
        // After the finger lifts and work settles, the button shows again.
        assertEquals(View.VISIBLE, MainActivity.eventFab.getVisibility());
    }

    @Test
    public void asksForTheCalendarAndRestartsOnceGranted() {
        // Without the permission, opening the screen requests READ_CALENDAR and the static flag
        // stays false.
        Screens.settings(0, 0, false);
        MainActivity main = Screens.openMain(3);
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(AnalyticsApplication.isCanReadCalendar);

        // Takes off any activity started during opening, so the next read sees only what the
        // result starts.
        shadowOf(main).getNextStartedActivity();
        // A grant must restart from SplashActivity and finish this screen.
        main.onRequestPermissionsResult(Util.READ_CALENDAR_PERMISSIONS_REQUEST, new String[]{Manifest.permission.READ_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aRefusedCalendarIsSavedAndTold() {
        Screens.settings(0, 0, false);
        MainActivity main = Screens.openMain(3);

        // A refusal is saved, told in a toast, and leaves the screen open.
        main.onRequestPermissionsResult(Util.READ_CALENDAR_PERMISSIONS_REQUEST, new String[]{Manifest.permission.READ_CALENDAR},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertFalse(AnalyticsApplication.getPermission(main));
        assertEquals("Can't show your events in the Ceylon Calendar app", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aboutOpensTheWebPage() {
        Screens.settings(0, 0, true);
        MainActivity main = Screens.openMain(3);

        // About starts a VIEW intent for the app's web page.
        shadowOf(main).clickMenuItem(R.id.action_about);

        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals(Uri.parse("http://www.calendar-info.example"), about.getData());
    }

    @Test
    public void feedbackGoesToGmailWhenItIsInstalled() {
        Screens.settings(0, 0, true);
        MainActivity main = Screens.openMain(3);
        // Registers a resolver for plain-text SEND that points at the mail package the activity
        // looks for.
        Intent mail = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.google.android.gm";
        gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(mail, gmail);

        shadowOf(main).clickMenuItem(R.id.action_feedback);

        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        // The subject carries the app name and the year.
        assertEquals("Ceylon Calendar | 2017 - Feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        // When that package resolves, the intent is aimed at its compose activity.
        assertEquals("com.google.android.gm.ComposeActivityGmail", feedback.getComponent().getClassName());
    }

    @Test
    public void feedbackWithoutGmailIsLeftToTheSystem() {
        Screens.settings(0, 0, true);
        MainActivity main = Screens.openMain(3);

        // With no resolver registered, the intent keeps no component and the system picks the app;
        // the recipient is in EXTRA_EMAIL.
        shadowOf(main).clickMenuItem(R.id.action_feedback);

        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertEquals("feedback@calendar-info.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertNull(feedback.getComponent());
    }

    @Test
    public void helpShowsTheTextOfTheStoredLanguage() {
        // Tamil is stored, so help must show the help_ta texts.
        Screens.settings(2, 0, true);
        MainActivity main = Screens.openMain(3);

        shadowOf(main).clickMenuItem(R.id.action_help);
        Intent open = shadowOf(main).getNextStartedActivity();
        // The help screen is built from the exact intent that the menu item started.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, open).setup().get();

        String[] text = help.getResources().getStringArray(R.array.help_ta);
        TextView first = (TextView) help.findViewById(R.id.helpTv1);
        assertEquals(text[0], first.getText().toString());
        assertEquals(text[6], ((TextView) help.findViewById(R.id.helpTv7)).getText().toString());
        // helpTv1 to helpTv7 take entries 0 to 6, and the bottom text joins entries 7 and 8 with a
        // newline.
        assertEquals(text[7] + "\n" + text[8], ((TextView) help.findViewById(R.id.bottomTv)).getText().toString());
        assertNotEquals(Typeface.DEFAULT, first.getTypeface());
    }
}
