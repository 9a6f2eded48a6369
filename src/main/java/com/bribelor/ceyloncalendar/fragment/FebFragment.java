/*
 * Shows one fixed month of AnalyticsApplication.YEAR: a day grid driven by CeylonCalendarAdapter,
 * a row for each holiday below it, and a dialog of calendar appointments. MONTH_ID is zero-based
 * as in java.util.Calendar, so 1 is February. onCreateView builds the widgets and picks the font
 * and string arrays for the chosen language. Each resume calls eventHolidayReload, which clears
 * stale rows and starts LoadEventAsync. That task reads appointments into appointmentArrayList and
 * holidayEventList in the background, adds holiday rows on the UI thread, then hands the list to
 * the adapter. The visible page binds the shared events button to showEventsList.
 */
package com.bribelor.ceyloncalendar.fragment;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribelor.ceyloncalendar.AnalyticsApplication;
import com.bribelor.ceyloncalendar.MainActivity;
import com.bribelor.ceyloncalendar.R;
import com.bribelor.ceyloncalendar.adapter.AppointmentAdapter;
import com.bribelor.ceyloncalendar.adapter.CeylonCalendarAdapter;
import com.bribelor.ceyloncalendar.pojo.Appointment;
import com.bribelor.ceyloncalendar.pojo.Holiday;
import com.bribelor.ceyloncalendar.utility.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FebFragment extends Fragment {

    public CeylonCalendarAdapter adapter;
    /**
     * month is moved to the first day of the shown month and given to the adapter; itemMonth is
     * cloned before that move, so it keeps the moment the view was created.
     */
    public GregorianCalendar month, itemMonth;
    /**
     * Each entry is a date string plus a suffix: "event" for appointment dates, the holiday type
     * for holidays. onPreExecute replaces the list on each load, and setItems later hands it to
     * the adapter.
     */
    public ArrayList<String> holidayEventList;
    /**
     * The last load started, kept so the next load can cancel it.
     */
    private LoadEventAsync loadEventAsync;
    private AnalyticsApplication application;
    private TextView monTv, tueTv, wedTv, thuTv, friTv, satTv, sunTv;
    private LinearLayout eventDynamicLayout;
    /**
     * monthAry is indexed by month, dayAry by Calendar day of week minus one (Sunday at 0),
     * holidayAry by holiday id; holidayLng, dialogTitleLng and closeTitleLng are indexed by
     * LANG_ID.
     */
    private String[] monthAry, dayAry, holidayAry, dialogTitleLng, closeTitleLng, holidayLng, monthAryEn;
    private Typeface FONT;
    /**
     * 0 is English, 1 Sinhala, 2 Tamil; any other value leaves FONT, monthAry, dayAry and
     * holidayAry null.
     */
    private int LANG_ID;
    private View view;
    private ArrayList<Appointment> appointmentArrayList;
    /**
     * The same list object held by AnalyticsApplication.moreEventArray for this month, so clearing
     * it here clears it there too.
     */
    private ArrayList<String> moreEventArray;
    private String TAG;
    private Tracker mTracker;
    /**
     * Both a java.util.Calendar month and an index into the per-month arrays.
     */
    protected static final int MONTH_ID = 1;

    /**
     * Override Method onCreateView
     *
     * @param inflater           fragment layout inflater
     * @param container          layout container
     * @param savedInstanceState saved instance state
     * @return returns as view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept in a field because loadEventsHolidays looks up the holiday layout in it on every
        // reload.
        view = inflater.inflate(R.layout.fragment_month, container, false);

        // Get the application instance
        application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // initiate GregorianCalendar object
        month = (GregorianCalendar) GregorianCalendar.getInstance();
        itemMonth = (GregorianCalendar) month.clone();
        // Day 1 makes month the first day of the shown month, which the adapter receives.
        month.set(AnalyticsApplication.YEAR, MONTH_ID, 1);
        holidayEventList = new ArrayList<>();
        adapter = new CeylonCalendarAdapter(mTracker, getActivity(), month);
        // get widgets
        TextView month_tv = (TextView) view.findViewById(R.id.monthTv);
        TextView holiday_tv = (TextView) view.findViewById(R.id.holidayTv);
        GridView calendarGridView = (GridView) view.findViewById(R.id.calendarGridView);
        sunTv = (TextView) view.findViewById(R.id.dayTvSun);
        monTv = (TextView) view.findViewById(R.id.dayTvMon);
        tueTv = (TextView) view.findViewById(R.id.dayTvTue);
        wedTv = (TextView) view.findViewById(R.id.dayTvWed);
        thuTv = (TextView) view.findViewById(R.id.dayTvThu);
        friTv = (TextView) view.findViewById(R.id.dayTvFri);
        satTv = (TextView) view.findViewById(R.id.dayTvSat);

        LANG_ID = AnalyticsApplication.getLanguage(getActivity());

        if (LANG_ID == 0) { // English
            FONT = Util.fontEnglish();
            monthAry = getResources().getStringArray(R.array.month_list_en);
            dayAry = getResources().getStringArray(R.array.day_list_en);
            holidayAry = getResources().getStringArray(R.array.holiday_en);
        } else if (LANG_ID == 1) { // Sinhala
            FONT = Util.fontSinhala(getActivity());
            monthAry = getResources().getStringArray(R.array.month_list_si);
            dayAry = getResources().getStringArray(R.array.day_list_si);
            holidayAry = getResources().getStringArray(R.array.holiday_si);
        } else if (LANG_ID == 2) { // Tamil
            FONT = Util.fontTamil(getActivity());
            monthAry = getResources().getStringArray(R.array.month_list_ta);
            dayAry = getResources().getStringArray(R.array.day_list_ta);
            holidayAry = getResources().getStringArray(R.array.holiday_ta);
        }
        // English month names are loaded whatever the language, because the log tag, analytics
        // names and the English dialog title use them.
        monthAryEn = getResources().getStringArray(R.array.month_list_en);
        holidayLng = getResources().getStringArray(R.array.holiday_in_lang);
        dialogTitleLng = getResources().getStringArray(R.array.dialog_in_lang);
        closeTitleLng = getResources().getStringArray(R.array.close_in_lang);
        // The first three characters of the English month name plus "Frag", used as a prefix on
        // every logged exception; the name must be at least three characters long.
        TAG = monthAryEn[MONTH_ID].substring(0, 3) + "Frag";

        sunTv.setTypeface(FONT);
        monTv.setTypeface(FONT);
        tueTv.setTypeface(FONT);
        wedTv.setTypeface(FONT);
        thuTv.setTypeface(FONT);
        friTv.setTypeface(FONT);
        satTv.setTypeface(FONT);

        month_tv.setTypeface(FONT);
        holiday_tv.setTypeface(FONT);

        month_tv.setText(monthAry[MONTH_ID]);
        holiday_tv.setText(holidayLng[LANG_ID]);

        // Must run after LANG_ID and dayAry are set above.
        setCalendarDay();

        // set adapter to calendarGridView
        calendarGridView.setAdapter(adapter);

        // get more event date array
        moreEventArray = AnalyticsApplication.moreEventArray[MONTH_ID];

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume so the grid, holiday rows and appointments reflect the latest
        // settings and calendar data.
        eventHolidayReload();

        // MainActivity.eventFab is static and shared by the month pages, so only the page the user
        // sees binds it; the last visible page wins.
        if (getUserVisibleHint()) {
            // set fab click listener
            MainActivity.eventFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The permission flag is checked at click time, so a permission granted after
                    // the page was built takes effect without a reload.
                    if (AnalyticsApplication.isCanReadCalendar)
                        showEventsList();
                    else
                        Util.showPermissionMessage(getActivity());
                }
            });
            // Google Analytics screen tracking
            mTracker.setScreenName(monthAryEn[MONTH_ID] + " - " + AnalyticsApplication.YEAR);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * reload when the fragment becomes visible to the user
     *
     * @param isVisibleToUser visible status
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isResumed keeps this from running before onCreateView has set view and mTracker; when a
        // pager page becomes visible, it reloads and takes over the events button.
        if (isVisibleToUser && isResumed())
            onResume();
    }

    /**
     * Fills the seven header TextViews by position, not by their names. With Monday first, sunTv
     * shows Monday and so on, and satTv shows Sunday. Sinhala day names are cut to lengths from 3
     * to 6; each name keeps the same length in both orders (Friday, dayAry[5], always 6). A name
     * shorter than its cut throws StringIndexOutOfBoundsException.
     */
    private void setCalendarDay() {

        int selectedDay = AnalyticsApplication.getStartDayWeek(getActivity());

        // 0 puts Sunday in the first column; any other value puts Monday first.
        if (selectedDay == 0) {
        /* day name lengths differ per language, setting appropriate text for widget*/
            if (LANG_ID == 1) { // Sinhala
                sunTv.setText(dayAry[0].substring(0, 4));
                monTv.setText(dayAry[1].substring(0, 4));
                tueTv.setText(dayAry[2].substring(0, 3));
                wedTv.setText(dayAry[3].substring(0, 4));
                thuTv.setText(dayAry[4].substring(0, 5));
                friTv.setText(dayAry[5].substring(0, 6));
                satTv.setText(dayAry[6].substring(0, 5));
            } else { // others
                sunTv.setText(dayAry[0].substring(0, 3));
                monTv.setText(dayAry[1].substring(0, 3));
                tueTv.setText(dayAry[2].substring(0, 3));
                wedTv.setText(dayAry[3].substring(0, 3));
                thuTv.setText(dayAry[4].substring(0, 3));
                friTv.setText(dayAry[5].substring(0, 3));
                satTv.setText(dayAry[6].substring(0, 3));
            }
        } else { // Monday as first day of the week
            if (LANG_ID == 1) { // Sinhala
                sunTv.setText(dayAry[1].substring(0, 4));
                monTv.setText(dayAry[2].substring(0, 3));
                tueTv.setText(dayAry[3].substring(0, 4));
                wedTv.setText(dayAry[4].substring(0, 5));
                thuTv.setText(dayAry[5].substring(0, 6));
                friTv.setText(dayAry[6].substring(0, 5));
                satTv.setText(dayAry[0].substring(0, 4));
            } else { // others
                sunTv.setText(dayAry[1].substring(0, 3));
                monTv.setText(dayAry[2].substring(0, 3));
                tueTv.setText(dayAry[3].substring(0, 3));
                wedTv.setText(dayAry[4].substring(0, 3));
                thuTv.setText(dayAry[5].substring(0, 3));
                friTv.setText(dayAry[6].substring(0, 3));
                satTv.setText(dayAry[0].substring(0, 3));
            }
        }
    }

    /**
     * update & reload calendar view
     */
    public void eventHolidayReload() {

        try {
            // When the application reports changed settings, the adapter redraws the grid before
            // the new load starts.
            if (AnalyticsApplication.isSettingsUpdated(getActivity())) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // re load more events dates
            if (AnalyticsApplication.isReloadNow(getActivity())) {
                // Clears the shared list in place; loadAppointments appends its entries to
                // holidayEventList for multi-day events.
                if (moreEventArray != null)
                    moreEventArray.clear();
            }

            // onPostExecute appends rows to this layout, so without removing the old rows every
            // resume would show each holiday again. The field is nulled here and found again in
            // loadEventsHolidays.
            if (eventDynamicLayout != null) {
                eventDynamicLayout.removeAllViews();
                eventDynamicLayout = null;
            }
        } catch (Exception e) {
            // A failure here is logged only; loadEventsHolidays below still runs.
            Util.logException(TAG + " EntHolReld", e.toString());
        }

        loadEventsHolidays();

    }

    protected void loadEventsHolidays() {
        // Found again on each load because eventHolidayReload nulls the field.
        eventDynamicLayout = (LinearLayout) view.findViewById(R.id.dynamicLinearLayout);
        // A load still running from an earlier resume is cancelled, so it lists no holidays twice.
        if (loadEventAsync != null) loadEventAsync.cancel(false);
        loadEventAsync = new LoadEventAsync();
        loadEventAsync.execute();
    }

    /**
     * Rebuilds holidayEventList in order: new on the UI thread, appointment dates added in the
     * background, holiday dates added afterwards on the UI thread, then handed to the adapter.
     */
    private class LoadEventAsync extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list means the one the adapter currently shows is not changed while the new
            // one is built.
            holidayEventList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Without calendar permission only holidays are marked, and appointmentArrayList stays
            // as it was.
            if (AnalyticsApplication.isCanReadCalendar)
                loadAppointments();

            // The result is not used; onPostExecute works from the fields.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Holidays for this month, taken from the application's per-month array.
            ArrayList<Holiday> holidayArray = AnalyticsApplication.holidayArray[MONTH_ID];

            try {
                // A null or failing array is caught by the outer catch and logged, and the adapter
                // is then not updated.
                for (Holiday holiday : holidayArray) {
                    try {
                        View holidayView = View.inflate(getActivity(), R.layout.holiday_item, null);

                        TextView day_tv = (TextView) holidayView.findViewById(R.id.dayTv);
                        TextView name_tv = (TextView) holidayView.findViewById(R.id.holidayNameTv);
                        TextView date_tv = (TextView) holidayView.findViewById(R.id.holidayDateTv);

                        name_tv.setTypeface(FONT);
                        date_tv.setTypeface(FONT);

                        // Holiday dates are "yyyy-MM-dd", so part 2 is the day of month as
                        // written, leading zero included.
                        String[] separatedTime = holiday.getHolidayDate().split("-");
                        Calendar gregorianCalendar = new GregorianCalendar();
                        String eventHoliday = holiday.getHolidayDate();
                        String holidayType = holiday.getHolidayType();

                        // Locale.ENGLISH keeps parsing the same whatever the device locale.
                        SimpleDateFormat format_2 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        Date realDate = format_2.parse(eventHoliday);
                        gregorianCalendar.setTime(realDate);

                        day_tv.setText(separatedTime[2]);
                        name_tv.setText(holidayAry[holiday.getHolidayId()]);
                        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so minus one gives 0
                        // to 6, matching dayAry's Sunday-first order.
                        date_tv.setText(dayAry[(gregorianCalendar.get(Calendar.DAY_OF_WEEK)) - 1]);

                        // Added only after every field is set, so a holiday whose date fails to
                        // parse gets no row and no grid mark.
                        eventDynamicLayout.addView(holidayView);

                        holidayEventList.add(eventHoliday + holidayType);

                    } catch (ParseException e) {
                        Util.logException(TAG + " LoadEvt", e.toString());
                    }
                }
                // setItems comes before notifyDataSetChanged so the redraw uses the new list.
                adapter.setItems(holidayEventList);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                Util.logException(TAG + " LoadEvtPst", e.toString());
            }
        }
    }

    /**
     * show this month's event list
     *
     */
    private void showEventsList() {
        // Before the first load finishes the list is null and a click does nothing. The else
        // belongs to the inner if, so the toast shows only for a loaded, empty list.
        if (appointmentArrayList != null)
            if (appointmentArrayList.size() > 0) {
                Util.eventAnalytics(mTracker, "Events", "List in " + monthAryEn[MONTH_ID]);
                showAppointments(appointmentArrayList);
            } else
                Toast.makeText(getActivity(), "No Events!", Toast.LENGTH_SHORT).show();
    }

    /**
     * show list of event/appointment and redirect to view event detail
     * @param appointmentArrayList list of appointments
     */
    private void showAppointments(final ArrayList<Appointment> appointmentArrayList) {

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());

        if (LANG_ID == 1) { // Sinhala
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            // Title is month name, localized word, then the count; Sinhala wraps the count in ^
            // and &, Tamil in parentheses.
            title_tv.setText(monthAry[MONTH_ID] + " " + dialogTitleLng[LANG_ID] + " ^" + appointmentArrayList.size() + "&");
            builderSingle.setCustomTitle(title_tv);
        } else if (LANG_ID == 2) { // Tamil
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            title_tv.setText(monthAry[MONTH_ID] + " " + dialogTitleLng[LANG_ID] + " (" + appointmentArrayList.size() + ")");
            builderSingle.setCustomTitle(title_tv);
        } else { // English & others
            builderSingle.setTitle("Events in " + monthAryEn[MONTH_ID] + " - (" + appointmentArrayList.size() + ")");
        }

        // Application context, so the list adapter holds no reference to the activity.
        final AppointmentAdapter appointmentAdapter = new AppointmentAdapter(getActivity().getApplicationContext(), R.layout.appointment_item, appointmentArrayList);

        builderSingle.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Tapping a row gives its position as which, used to fetch that appointment and open it in
        // the calendar.
        builderSingle.setAdapter(appointmentAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Util.eventAnalytics(mTracker, "Events", "Show in " + monthAryEn[MONTH_ID]);

                Appointment appointment = appointmentAdapter.getItem(which);
                Util.viewCalendarEvent(getActivity(),
                        appointment.getId(),
                        appointment.getStartDate(),
                        appointment.getEndDate());
            }
        });

        AlertDialog alert = builderSingle.create();
        // The dialog's buttons exist only after show, so the styling below must come after this
        // call.
        alert.show();

        if (LANG_ID == 1 || LANG_ID == 2) {
            Button buttonNegative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            buttonNegative.setTypeface(FONT);
            buttonNegative.setText(closeTitleLng[LANG_ID]);
            buttonNegative.setTextSize(18);
            // Removing the transformation method drops the button style's all-caps, so the
            // localized text shows as written.
            buttonNegative.setTransformationMethod(null);
        }
    }

    /**
     * get this month's event list
     */
    private void loadAppointments() {

        // Filled locally and published whole in finally.
        ArrayList<Appointment> appointments = new ArrayList<>();
        Cursor cursor = null;
        try {

            Calendar beginTime = Calendar.getInstance();
            // Start of the month: midnight on day 1, with milliseconds cleared.
            beginTime.set(AnalyticsApplication.YEAR, MONTH_ID, 1, 0, 0, 0);
            beginTime.set(Calendar.MILLISECOND, 0);

            Calendar endTime = Calendar.getInstance();
            // End of the month: 23:59:59 on the last day, taken from monthDaysAry. Events that
            // start between these two times and are not marked deleted are read in start order.
            endTime.set(AnalyticsApplication.YEAR, MONTH_ID, AnalyticsApplication.monthDaysAry[MONTH_ID], 23, 59, 59);

            // query events between the first and last day of the month
            final String selection = "(( dtstart >= " + beginTime.getTimeInMillis() + " ) AND ( dtstart <= "
                    + endTime.getTimeInMillis() + " ) AND ( deleted != 1 ) )";

            // Column order fixes the cursor indexes used below: 0 id, 1 title, 2 start, 3 end.
            final String[] projection = new String[]{"_id", "title", "dtstart", "dtend"};

            cursor = getActivity().getContentResolver().
                    query(Uri.parse(Util.CONTENT_URI),
                            projection, selection, null, "dtstart ASC");

            assert cursor != null;
            // An empty cursor skips the loop, which leaves an empty list, so the events button
            // shows "No Events!".
            if (cursor.moveToFirst()) {
                do {
                    Appointment appointment = new Appointment();
                    // Start and end go in as the raw strings from the cursor.
                    appointment.appointment(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
                    appointments.add(appointment);
                    // set event for multiple dates store array list variable
                    String startDate = Util.formatDate(cursor.getString(2));
                    String endDate = Util.formatDate(cursor.getString(3));
                    // Every event marks its start date; Util.formatDate turns the raw start value
                    // into the date string used in the key.
                    holidayEventList.add(startDate + "event");
                    // generate more event dates
                    long days = Util.generateMoreDates(startDate, endDate);
                    // When generateMoreDates returns a positive count, every entry then in
                    // moreEventArray is added with the "event" suffix.
                    if (((int) days) > 0) {
                        // add more dates to array list
                        for (String event : moreEventArray)
                            holidayEventList.add(event + "event");
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Logged only; finally still publishes the appointments read so far.
            Util.logException(TAG, e.toString());
        } finally {
            // Handed over whole, so the events button never lists one still being filled.
            appointmentArrayList = appointments;
            // Closed after publishing, whether or not the query succeeded.
            if (cursor != null) cursor.close();
        }
    }
}
