/*
 * Robolectric tests of the month pages: how CeylonCalendarAdapter lays out a grid from the chosen
 * first weekday, how cells are coloured and styled, the holiday rows under the grid, taps on a
 * day, and multi-day events. The helpers background, date and holidayRows read a page's views
 * through Screens, which finds a date's grid position and builds a fresh cell for it.
 * queueBackgroundTasks swaps the inline AsyncTask executor set by Screens.settings for one that
 * only collects tasks, so a test can let loads finish after a return to the screen or a swipe.
 * Tests share static AnalyticsApplication state (todayIs, first weekday, the extra-date lists),
 * which they set themselves or which Screens.settings partly resets.
 */
package com.bribelor.ceyloncalendar;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.bribelor.ceyloncalendar.adapter.CeylonCalendarAdapter;
import com.bribelor.ceyloncalendar.fragment.AprFragment;
import com.bribelor.ceyloncalendar.fragment.DecFragment;
import com.bribelor.ceyloncalendar.fragment.JanFragment;
import com.bribelor.ceyloncalendar.utility.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonthGridTest {

    /**
     * The cell is built fresh with getView, so it reflects the adapter and AnalyticsApplication
     * state at the time of the call.
     */
    private static int background(Fragment page, String date) {
        return Screens.background(Screens.cell(page, Screens.position(page, date)));
    }

    private static TextView date(Fragment page, String date) {
        return (TextView) Screens.cell(page, Screens.position(page, date)).findViewById(R.id.date);
    }

    /** Each holiday row under the grid as "day|name|weekday". */
    private static List<String> holidayRows(Fragment page) {
        // Each child of this layout is one holiday row; their order is the order the page added
        // them.
        ViewGroup rows = (ViewGroup) page.getView().findViewById(R.id.dynamicLinearLayout);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Joining with "|" lets a whole page's rows be compared in one assertEquals against
            // strings such as "14|name|Friday".
            texts.add(((TextView) row.findViewById(R.id.dayTv)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.holidayNameTv)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.holidayDateTv)).getText());
        }
        return texts;
    }

    /** From now on the app's AsyncTasks wait in the returned list, as in the background on a phone. */
    private static List<Runnable> queueBackgroundTasks() {
        final List<Runnable> background = new ArrayList<>();
        // The executor only stores each task and never runs it, so nothing loads until the test
        // runs the list itself; this replaces the inline executor for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                background.add(command);
            }
        });
        return background;
    }

    @Test
    public void sundayFirstAprilColoursWeekendsHolidaysAndToday() {
        Screens.settings(0, 0, true);
        // Month index 3 is April; language 0 uses holiday_en and start day 0 puts Sunday first.
        AprFragment april = Screens.page(Screens.openMain(3), AprFragment.class);
        // todayIs is set after the page opened, which works because every cell checked below is
        // built anew.
        AnalyticsApplication.todayIs = "2017-04-20";
        String[] names = april.getResources().getStringArray(R.array.holiday_en);

        // 1 April 2017 is a Saturday, so a Sunday-first grid starts six days earlier, on Sunday 26
        // March.
        assertEquals("2017-03-26", april.adapter.getItem(0));
        assertEquals("Sun", ((TextView) april.getView().findViewById(R.id.dayTvSun)).getText().toString());
        // The 2nd is a Sunday, the 8th a Saturday and the 4th a plain Tuesday; the 28th of March
        // belongs to another month, so its date text is dimmed.
        assertEquals(Screens.color(R.color.sunday_bg), background(april, "2017-04-02"));
        assertEquals(Screens.color(R.color.satday_bg), background(april, "2017-04-08"));
        assertEquals(Screens.color(R.color.date_bg), background(april, "2017-04-04"));
        assertEquals(Screens.color(R.color.low_white_text), date(april, "2017-03-28").getCurrentTextColor());
        assertEquals(Screens.color(R.color.poya_day_bg), background(april, "2017-04-10"));
        assertEquals(Screens.color(R.color.public_day_bg), background(april, "2017-04-13"));
        // New Year Day and Good Friday share the 14th: public comes before non-merc.
        assertEquals(Screens.color(R.color.public_day_bg), background(april, "2017-04-14"));
        // The 20th is today, so it takes colorPrimary instead of the plain date colour.
        assertEquals(Screens.color(R.color.colorPrimary), background(april, "2017-04-20"));

        // Each row gives the day, the name from holiday_en at the given index and the weekday; the
        // 14th has two rows, one per holiday.
        assertEquals(Arrays.asList("10|" + names[10] + "|Monday", "13|" + names[8] + "|Thursday",
                "14|" + names[9] + "|Friday", "14|" + names[12] + "|Friday"), holidayRows(april));
    }

    @Test
    public void aReturnToTheMainScreenListsEachHolidayOnce() {
        Screens.settings(0, 0, true);
        // Month 10 (November) opens first; moving to item 11 then loads December before the
        // background queue is set up.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                Screens.loadHolidayData().putExtra("MONTH_ID", 10)).setup();
        Screens.settle();
        ((ViewPager) main.get().findViewById(R.id.viewpager)).setCurrentItem(11);
        Screens.settle();
        // The app's AsyncTasks run in the background, as on a phone, and end after the return.
        List<Runnable> background = queueBackgroundTasks();

        // A full stop-and-restart runs while the reloads wait, and they only run after the
        // activity has resumed.
        main.pause().stop().restart().start().resume();
        for (Runnable task : background) {
            task.run();
        }
        Screens.settle();

        List<String> rows = holidayRows(Screens.page(main.get(), DecFragment.class));
        // December must show exactly three rows, from the 1st to the 25th, even though loads from
        // both the first open and the return have completed.
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).startsWith("01|") && rows.get(2).startsWith("25|"));
    }

    @Test
    public void swipingBackDuringALoadKeepsTheMarksAndListsEachHolidayOnce() {
        Screens.settings(0, 0, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                Screens.loadHolidayData().putExtra("MONTH_ID", 10)).setup();
        Screens.settle();
        ViewPager pager = (ViewPager) main.get().findViewById(R.id.viewpager);
        // The pager keeps the neighbouring page, so December exists while November is shown and is
        // the same instance checked at the end.
        DecFragment december = Screens.page(main.get(), DecFragment.class);
        List<Runnable> background = queueBackgroundTasks();

        pager.setCurrentItem(11);
        Screens.settle();
        // The 25th is marked before any queued load has run.
        assertEquals(Screens.color(R.color.public_day_bg), background(december, "2017-12-25"));
        // Swiping to November and back to December queues more loads that overlap with the first
        // one.
        pager.setCurrentItem(10);
        Screens.settle();
        pager.setCurrentItem(11);
        Screens.settle();
        // The loop runs over a copy, so tasks queued while these run do not change the list being
        // iterated.
        for (Runnable task : new ArrayList<>(background)) {
            task.run();
        }
        Screens.settle();

        assertEquals(3, holidayRows(december).size());
    }

    @Test
    public void mondayFirstJanuaryInSinhala() {
        // Language 1 uses the holiday_si and day_list_si arrays, and start day 1 puts Monday
        // first.
        Screens.settings(1, 1, true);
        JanFragment january = Screens.page(Screens.openMain(0), JanFragment.class);
        String[] days = january.getResources().getStringArray(R.array.day_list_si);
        String[] names = january.getResources().getStringArray(R.array.holiday_si);

        // 1 January 2017 is a Sunday, so a Monday-first grid starts on Monday 26 December 2016 and
        // the 1st lands in the seventh cell.
        assertEquals(Arrays.asList("2016-12-26", "2016-12-27", "2016-12-28", "2016-12-29", "2016-12-30",
                "2016-12-31", "2017-01-01", "2017-01-02"), january.adapter.dayString.subList(0, 8));
        assertEquals(Screens.color(R.color.low_white_text), date(january, "2016-12-30").getCurrentTextColor());
        assertEquals(Screens.color(R.color.satday_bg), background(january, "2016-12-31"));
        assertEquals(Screens.color(R.color.sunday_bg), background(january, "2017-01-01"));
        // With Monday first, the leftmost header view, dayTvSun, holds the first four characters
        // of day_list_si[1] in a non-default typeface.
        TextView monday = (TextView) january.getView().findViewById(R.id.dayTvSun);
        assertEquals(days[1].substring(0, 4), monday.getText().toString());
        assertNotEquals(Typeface.DEFAULT, monday.getTypeface());

        // 12 January is a Thursday (days[4]) and the 14th a Saturday (days[6]), so day_list_si
        // starts with Sunday at index 0.
        assertEquals(Arrays.asList("12|" + names[3] + "|" + days[4], "14|" + names[1] + "|" + days[6]),
                holidayRows(january));
    }

    @Test
    public void everyMonthIsLaidOutInWholeWeeksFromTheStartDay() throws Exception {
        Screens.settings(0, 0, true);
        MainActivity main = Screens.openMain(0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        for (int startDay = 0; startDay < 2; startDay++) {
            // Changes the stored first weekday directly, and the adapters built in the inner loop
            // use it.
            AnalyticsApplication.setStartDayWeek(main, startDay);
            // The next year's months start on other weekdays (2018: January on a Monday, April
            // and July on a Sunday).
            for (int month = 0; month < 24; month++) {
                // month / 12 moves to the next year for month 12 and above; for example, month 13
                // is February of YEAR + 1.
                GregorianCalendar first = new GregorianCalendar(AnalyticsApplication.YEAR + month / 12, month % 12, 1);
                // The adapter is built directly from a first-of-month date, with null as its first
                // argument and without a page.
                List<String> days = new CeylonCalendarAdapter(null, main, first).dayString;
                String where = "start day " + startDay + ", month " + month;

                // Whole weeks only: the cell count is a multiple of 7, and the first cell falls on
                // the chosen first weekday.
                assertEquals(where, 0, days.size() % 7);
                Calendar day = Calendar.getInstance();
                day.setTime(format.parse(days.get(0)));
                assertEquals(where, startDay == 0 ? Calendar.SUNDAY : Calendar.MONDAY, day.get(Calendar.DAY_OF_WEEK));
                // Every cell must be the day after the one before it, with no gaps or repeats.
                for (String cell : days) {
                    assertEquals(where, format.format(day.getTime()), cell);
                    day.add(Calendar.DATE, 1);
                }
                // The 1st of the month must fall in the first row (index below 7).
                assertTrue(where, days.indexOf(format.format(first.getTime())) < 7);
                // getActualMaximum moves first to the month's last day (for example 28 for
                // February 2017), which must also be in the grid.
                first.set(Calendar.DAY_OF_MONTH, first.getActualMaximum(Calendar.DAY_OF_MONTH));
                assertTrue(where, days.contains(format.format(first.getTime())));
            }
        }
    }

    @Test
    public void onlyDaysOfOtherMonthsAreGreyAndOnlyHolidaysAndTodayBold() {
        Screens.settings(0, 0, true);
        MainActivity main = Screens.openMain(0);
        AnalyticsApplication.todayIs = "2017-01-20";
        // February 2015 starts on a Sunday and fills four whole rows, so the 1st of March is at 28.
        CeylonCalendarAdapter february = new CeylonCalendarAdapter(null, main, new GregorianCalendar(2015, 1, 1));
        assertEquals("2015-03-01", february.getItem(28));
        TextView first = (TextView) february.getView(28, null, null).findViewById(R.id.date);
        assertEquals(Screens.color(R.color.low_white_text), first.getCurrentTextColor());

        AnalyticsApplication.setStartDayWeek(main, 1);
        // Month 11 is December 2016, now with Monday first; the 15th is a plain day of the shown
        // month, so it gets date_text rather than the dimmed colour.
        CeylonCalendarAdapter december = new CeylonCalendarAdapter(null, main, new GregorianCalendar(2016, 11, 1));
        int middle = december.dayString.indexOf("2016-12-15");
        TextView fifteenth = (TextView) december.getView(middle, null, null).findViewById(R.id.date);
        assertEquals(Screens.color(R.color.date_text), fifteenth.getCurrentTextColor());

        // A cell that showed today in bold is used again for an ordinary day.
        JanFragment january = Screens.page(main, JanFragment.class);
        // January's page opened before todayIs was set, but this cell is built anew, so it shows
        // the 20th as today in bold.
        View cell = Screens.cell(january, Screens.position(january, "2017-01-20"));
        assertEquals(Typeface.BOLD, ((TextView) cell.findViewById(R.id.date)).getTypeface().getStyle());
        GridView grid = (GridView) january.getView().findViewById(R.id.calendarGridView);
        // Passing the bold cell as the convertView reuses it for the 18th, and its typeface must
        // then match a freshly built 18th cell.
        grid.getAdapter().getView(Screens.position(january, "2017-01-18"), cell, grid);
        assertEquals(date(january, "2017-01-18").getTypeface(), ((TextView) cell.findViewById(R.id.date)).getTypeface());
    }

    @Test
    public void tappingADayOpensTheNewEventScreenForIt() {
        Screens.settings(0, 0, true);
        MainActivity main = Screens.openMain(3);
        AprFragment april = Screens.page(main, AprFragment.class);

        // Tapping the cell for the 20th starts an edit intent for a new calendar event.
        Screens.cell(april, Screens.position(april, "2017-04-20")).performClick();

        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("vnd.android.cursor.item/event", edit.getType());
        // Begin and end are compared in whole minutes, so only differences under a minute are
        // ignored.
        assertEquals(DeviceCalendar.millis(3, 20, 8) / 60000, edit.getLongExtra("beginTime", 0) / 60000);
        assertEquals(DeviceCalendar.millis(3, 20, 10) / 60000, edit.getLongExtra("endTime", 0) / 60000);
        // The tap also sets the reload flag read by isReloadNow.
        assertTrue(AnalyticsApplication.isReloadNow(main));
    }

    @Test
    public void aMultiDayEventMarksTheFollowingDaysOfTheDataYearOnly() {
        // The lists are static and shared across tests, so they are cleared to make the exact
        // contents below hold.
        AnalyticsApplication.janMoreAryLst.clear();
        AnalyticsApplication.febMoreAryLst.clear();
        AnalyticsApplication.desMoreAryLst.clear();

        // The result is the day difference, 3; the start day is not added, while 31 January goes
        // to the January list and 1–2 February to the February list.
        assertEquals(3, Util.generateMoreDates("2017-01-30", "2017-02-02"));
        assertEquals(Arrays.asList("2017-01-31"), AnalyticsApplication.janMoreAryLst);
        assertEquals(Arrays.asList("2017-02-01", "2017-02-02"), AnalyticsApplication.febMoreAryLst);

        // The difference is still 2, but neither following day is added anywhere: the January list
        // is unchanged and the December list stays empty.
        assertEquals(2, Util.generateMoreDates("2017-12-31", "2018-01-02"));
        assertEquals(Arrays.asList("2017-01-31"), AnalyticsApplication.janMoreAryLst);
        assertEquals(0, AnalyticsApplication.desMoreAryLst.size());

        // A reversed range gives a negative count and an unparseable start gives 0, and neither
        // changes the February list.
        assertEquals(-3, Util.generateMoreDates("2017-02-02", "2017-01-30"));
        assertEquals(0, Util.generateMoreDates("someday", "2017-01-30"));
        assertEquals(Arrays.asList("2017-02-01", "2017-02-02"), AnalyticsApplication.febMoreAryLst);
    }
}
