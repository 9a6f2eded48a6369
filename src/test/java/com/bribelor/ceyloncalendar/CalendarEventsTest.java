/*
 * Robolectric tests of the events feature of the main screen, run against a DeviceCalendar
 * provider installed fresh for each test. Screens helpers store the settings, open MainActivity on
 * a given month and run pending work. The tests cover marked days in a month grid, the events
 * dialog opened from MainActivity.eventFab and the intent its rows start. They also cover cursor
 * closing across all months, Sinhala wording, the empty-month toast, how the button draws and the
 * path without calendar permission.
 */
package com.bribelor.ceyloncalendar;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bribelor.ceyloncalendar.fragment.MarFragment;
import com.bribelor.ceyloncalendar.utility.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarEventsTest {

    /**
     * Replaced before every test, so its events and recorded cursors never carry over between
     * tests.
     */
    private DeviceCalendar calendar;

    @Before
    public void setUp() {
        calendar = DeviceCalendar.install();
    }

    /**
     * Walks every cell of the page's grid adapter and collects the item, a date string, of each
     * cell whose date_icon is visible, in grid order.
     */
    private static List<String> markedDays(MarFragment page) {
        List<String> marked = new ArrayList<>();
        for (int i = 0; i < page.adapter.getCount(); i++) {
            if (Screens.cell(page, i).findViewById(R.id.date_icon).getVisibility() == View.VISIBLE) {
                marked.add((String) page.adapter.getItem(i));
            }
        }
        return marked;
    }

    /**
     * The click shows the dialog only after pending work runs, hence settle before taking the
     * latest dialog.
     */
    private static AlertDialog openEvents() {
        MainActivity.eventFab.performClick();
        Screens.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void marksTheMonthsEventsAndOpensOne() {
        // As these tests use it, the first argument picks the language (1 Sinhala, 2 Tamil) and
        // the last grants calendar permission.
        Screens.settings(0, 0, true);
        // EVENT_LIGHT turns on the event-day background checked below.
        Screens.app().getSharedPreferences(Config.PREFERENCES_FILE_NAME, 0).edit().putBoolean("EVENT_LIGHT", true).commit();
        // Months are 0-based, so 2 is March. Trip runs from the 20th to the 22nd, the deleted
        // event must not show, and the April event falls outside the page.
        int meeting = calendar.add("Meeting", 2, 10, 9, 10, 10, false);
        calendar.add("Trip", 2, 20, 9, 22, 18, false);
        calendar.add("Cancelled", 2, 5, 9, 5, 10, true);
        calendar.add("Next month", 3, 2, 9, 2, 10, false);
        MainActivity main = Screens.openMain(2);

        MarFragment march = Screens.page(main, MarFragment.class);
        // A multi-day event marks every day it covers: Trip adds the 20th, the middle day 21st and
        // the 22nd to Meeting's 10th.
        assertEquals(Arrays.asList("2017-03-10", "2017-03-20", "2017-03-21", "2017-03-22"), markedDays(march));
        assertEquals(Screens.color(R.color.event_day_bg),
                Screens.background(Screens.cell(march, Screens.position(march, "2017-03-21"))));

        AlertDialog dialog = openEvents();
        // The count is of events, not days: Meeting and Trip give 2, while the deleted and April
        // events are left out.
        assertEquals("Events in March - (2)", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        ListView list = dialog.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is Meeting, and the click must open that event in the calendar app, by its id, at
        // its start time.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://com.android.calendar/events/" + meeting), view.getData());
        assertEquals(DeviceCalendar.millis(2, 10, 9), view.getLongExtra("beginTime", 0));
    }

    @Test
    public void everyMonthReadsFromMidnightOnTheFirstAndClosesWhatItRead() {
        Screens.settings(0, 0, true);
        for (int month = 0; month < 12; month++) {
            calendar.add("New month", month, 1, 0, 1, 1, false);
        }
        // A repeating event has no end, and reading it fails part way.
        calendar.add("Weekly", 5, 10, 9, 0, 0, false);
        MainActivity main = Screens.openMain(0);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);

        for (int month = 0; month < 12; month++) {
            pager.setCurrentItem(month);
            Screens.settle();
            Fragment page = null;
            // The page on screen is taken as the fragment whose user-visible hint is set.
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment.getUserVisibleHint()) {
                    page = fragment;
                }
            }
            // Locale.US keeps the digits ASCII, matching the adapter's date strings.
            String first = String.format(Locale.US, "%d-%02d-01", AnalyticsApplication.YEAR, month + 1);
            assertEquals(first, View.VISIBLE,
                    Screens.cell(page, Screens.position(page, first)).findViewById(R.id.date_icon).getVisibility());
        }
        // Each month queries at least once; every cursor handed out, including the one being read
        // when the event without an end fails, must be closed.
        assertTrue(calendar.cursors.size() >= 12);
        for (Cursor cursor : calendar.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void sinhalaEventsDialogUsesItsWordsAndFont() {
        // Sinhala is stored, so the close button must carry the Sinhala word in a custom typeface.
        Screens.settings(1, 0, true);
        calendar.add("Meeting", 2, 10, 9, 10, 10, false);
        Screens.openMain(2);

        AlertDialog dialog = openEvents();
        Button close = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("වසන්න", close.getText().toString());
        assertNotEquals(Typeface.DEFAULT, close.getTypeface());
        assertEquals(1, dialog.getListView().getAdapter().getCount());
    }

    @Test
    public void aMonthWithoutEventsSaysSo() {
        Screens.settings(0, 0, true);
        calendar.add("Meeting", 2, 10, 9, 10, 10, false);
        // Month 4 is May, which has no events.
        Screens.openMain(4);

        // With no events, the click shows a toast instead of a dialog.
        MainActivity.eventFab.performClick();
        assertEquals("No Events!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theButtonsIconShowsOnIt() {
        Screens.settings(0, 0, true);
        Screens.openMain(4);
        View button = MainActivity.eventFab;
        Bitmap picture = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(picture));

        int middle = button.getWidth() / 2;
        assertEquals(Screens.color(R.color.colorAccent), picture.getPixel(middle, button.getHeight() / 5));
        assertNotEquals(Screens.color(R.color.colorAccent), picture.getPixel(middle, button.getHeight() / 2));
    }

    @Test
    public void withoutThePermissionTheButtonLeadsToSettings() {
        // Permission is withheld, so the button asks for it instead of listing events.
        Screens.settings(0, 0, false);
        MainActivity main = Screens.openMain(2);

        AlertDialog dialog = openEvents();
        assertEquals("Calendar Permission", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();
        // The positive button must lead to SettingsActivity.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
