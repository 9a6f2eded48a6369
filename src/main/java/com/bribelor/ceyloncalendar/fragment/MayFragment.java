/*
 * Shows May of the year in AnalyticsApplication.YEAR as a calendar grid above a list of that
 * month's holidays, and lets the floating action button list device calendar events that start in
 * the month. onCreateView picks a font and string arrays by language, fills the weekday headers
 * and gives a CeylonCalendarAdapter to the grid. On each resume, and each time the page becomes
 * visible while resumed, eventHolidayReload removes the old holiday rows and starts a
 * LoadEventAsync. Its background step queries calendar events when permission allows, and its
 * UI-thread step adds holiday rows and passes the combined date marks to the adapter. MONTH_ID
 * selects this month's entries in per-month arrays shared through AnalyticsApplication.
 */
package com.bribelor.ceyloncalendar.fragment;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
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

public class MayFragment extends Fragment {

    /**
     * month is moved to the 1st of the shown month and given to the adapter; itemMonth is cloned
     * before that move, so it keeps the current date and time.
     */
    public GregorianCalendar month, itemMonth;// calendar instances
    public CeylonCalendarAdapter adapter;// adapter instance
    /**
     * Zero-based like java.util.Calendar months, so 4 is May; it also indexes the month name
     * arrays and the per-month arrays in AnalyticsApplication.
     */
    protected static final int MONTH_ID = 4;
    /**
     * Date marks for the grid: holiday dates followed by their holiday type, and formatted event
     * dates followed by "event". Replaced with a new list at the start of each load.
     */
    public ArrayList<String> holidayEventList;
    private LoadEventAsync loadEventAsync;
    private TextView satTv, friTv, thuTv, wedTv, tueTv, monTv, sunTv;
    private LinearLayout eventDynamicLayout;
    private Typeface FONT;
    private String[] monthAry, monthAryEn, dayAry, holidayAry, holidayLng;
    private String[] dialogTitleLng, closeTitleLng;
    /**
     * 0 English, 1 Sinhala, 2 Tamil; it also indexes holidayLng, dialogTitleLng and closeTitleLng.
     */
    private int LANG_ID;
    private String TAG;
    private View view;
    private Tracker mTracker;
    private AnalyticsApplication application;
    /**
     * The same list object as AnalyticsApplication.moreEventArray[MONTH_ID], so clearing it here
     * clears the shared entry too.
     */
    private ArrayList<String> moreEventArray;
    /**
     * Null until the first background load finishes, then swapped for a new list on each load.
     */
    private ArrayList<Appointment> appointmentArrayList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_month, container, false);

        // Obtain the shared Tracker instance.
        application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        month = (GregorianCalendar) GregorianCalendar.getInstance();
        itemMonth = (GregorianCalendar) month.clone();
        month.set(AnalyticsApplication.YEAR, MONTH_ID, 1);   //set month
        holidayEventList = new ArrayList<String>();

        adapter = new CeylonCalendarAdapter(mTracker, getActivity(), month);  //set adapter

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

        // Any value other than 0, 1 or 2 leaves FONT, monthAry, dayAry and holidayAry null, so the
        // lookups below fail.
        LANG_ID = AnalyticsApplication.getLanguage(getActivity());

        if (LANG_ID == 0) {           //English
            FONT = Util.fontEnglish();
            monthAry = getResources().getStringArray(R.array.month_list_en);
            dayAry = getResources().getStringArray(R.array.day_list_en);
            holidayAry = getResources().getStringArray(R.array.holiday_en);
        } else if (LANG_ID == 1) {           //Sinhala
            FONT = Util.fontSinhala(getActivity());
            monthAry = getResources().getStringArray(R.array.month_list_si);
            dayAry = getResources().getStringArray(R.array.day_list_si);
            holidayAry = getResources().getStringArray(R.array.holiday_si);
        } else if (LANG_ID == 2) {          //Tamil
            FONT = Util.fontTamil(getActivity());
            monthAry = getResources().getStringArray(R.array.month_list_ta);
            dayAry = getResources().getStringArray(R.array.day_list_ta);
            holidayAry = getResources().getStringArray(R.array.holiday_ta);
        }

        // English names are loaded whatever the language, for TAG, the analytics labels and the
        // English dialog title.
        monthAryEn = getResources().getStringArray(R.array.month_list_en);
        holidayLng = getResources().getStringArray(R.array.holiday_in_lang);
        dialogTitleLng = getResources().getStringArray(R.array.dialog_in_lang);
        closeTitleLng = getResources().getStringArray(R.array.close_in_lang);
        // First three characters of the English month name, used as a log prefix.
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

        // Needs dayAry and LANG_ID, so it runs after the language branch above.
        setCalendarDay();

        calendarGridView.setAdapter(adapter);// set grid view adapter
        moreEventArray = AnalyticsApplication.moreEventArray[MONTH_ID];

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the direct calls from setUserVisibleHint, so holiday
        // rows and grid marks are rebuilt each time.
        eventHolidayReload();

        // Only a page marked visible takes over the shared MainActivity.eventFab and sends a
        // screen view; a resumed but hidden page leaves the button to the visible one.
        if (getUserVisibleHint()) {
            MainActivity.eventFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without calendar read permission no events were loaded, so the permission
                    // message is shown instead of the list.
                    if (AnalyticsApplication.isCanReadCalendar) {
                        showEventsList();
                    } else {
                        Util.showPermissionMessage(getActivity());
                    }
                }
            });

            // Screen name is the English month name and the year.
            mTracker.setScreenName(monthAryEn[MONTH_ID] + " - " + AnalyticsApplication.YEAR);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible after the fragment is already resumed brings no lifecycle call, so
        // onResume is called here to rebind the button and reload.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    private void setCalendarDay() {
        int selectedDay = AnalyticsApplication.getStartDayWeek(getActivity());
        // Week start 0 puts Sunday first. dayAry runs Sunday to Saturday at indexes 0 to 6, as the
        // DAY_OF_WEEK lookup in onPostExecute also assumes.
        if (selectedDay == 0) {
            if (LANG_ID == 1) {
                // Sinhala names are cut to a different length per day: 4, 4, 3, 4, 5, 6 and 5
                // characters from Sunday to Saturday. A shorter name in the array throws
                // StringIndexOutOfBoundsException.
                sunTv.setText(dayAry[0].substring(0, 4));
                monTv.setText(dayAry[1].substring(0, 4));
                tueTv.setText(dayAry[2].substring(0, 3));
                wedTv.setText(dayAry[3].substring(0, 4));
                thuTv.setText(dayAry[4].substring(0, 5));
                friTv.setText(dayAry[5].substring(0, 6));
                satTv.setText(dayAry[6].substring(0, 5));
            } else {
                sunTv.setText(dayAry[0].substring(0, 3));
                monTv.setText(dayAry[1].substring(0, 3));
                tueTv.setText(dayAry[2].substring(0, 3));
                wedTv.setText(dayAry[3].substring(0, 3));
                thuTv.setText(dayAry[4].substring(0, 3));
                friTv.setText(dayAry[5].substring(0, 3));
                satTv.setText(dayAry[6].substring(0, 3));
            }
        } else {
            // Monday-first layout: each view takes the next day's name, and satTv wraps round to
            // dayAry[0], Sunday. The Sinhala cut lengths stay with the day, not with the view.
            if (LANG_ID == 1) {
                sunTv.setText(dayAry[1].substring(0, 4));
                monTv.setText(dayAry[2].substring(0, 3));
                tueTv.setText(dayAry[3].substring(0, 4));
                wedTv.setText(dayAry[4].substring(0, 5));
                thuTv.setText(dayAry[5].substring(0, 6));
                friTv.setText(dayAry[6].substring(0, 5));
                satTv.setText(dayAry[0].substring(0, 4));
            } else {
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
     * A settings change only refreshes the grid. The reload flag empties the shared list of extra
     * event dates. Any exception here is logged.
     */
    public void eventHolidayReload() {
        try {
            if (AnalyticsApplication.isSettingsUpdated(getActivity())) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            if (AnalyticsApplication.isReloadNow(getActivity())) {
                if (moreEventArray != null) {
                    moreEventArray.clear();
                }
            }

            // Old holiday rows are removed before the new load adds its own, so rows are not
            // doubled; loadEventsHolidays looks the layout up again.
            if (eventDynamicLayout != null) {
                eventDynamicLayout.removeAllViews();
                eventDynamicLayout = null;
            }
        } catch (Exception e) {
            Util.logException(TAG + " EntHolReld", e.toString());
        }

        // Outside the try, so loading still starts when the steps above threw.
        loadEventsHolidays();
    }

    protected void loadEventsHolidays() {
        // Looked up afresh each time because eventHolidayReload nulls the field.
        eventDynamicLayout = (LinearLayout) view.findViewById(R.id.dynamicLinearLayout);
        // A load still running from an earlier resume is cancelled, so it lists no holidays twice.
        if (loadEventAsync != null) loadEventAsync.cancel(false);
        // cancel(false) lets a running query finish, but AsyncTask then skips that task's
        // onPostExecute, so only the newest task adds rows and sets the grid marks.
        loadEventAsync = new LoadEventAsync();
        loadEventAsync.execute();
    }

    /**
     * show event (already marked) events
     */
    private void showEventsList() {
        // Null until a load has finished, and then the tap does nothing; an empty list gives a
        // toast.
        if (appointmentArrayList != null) {
            if (appointmentArrayList.size() > 0) {
                Util.eventAnalytics(mTracker, "Events", "List in " + monthAryEn[MONTH_ID]);
                showAppointments(appointmentArrayList);
            } else {
                Toast.makeText(getActivity(), "No Events!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * show event (already marked) events
     *
     * @param appointments Arraylist<>
     */
    private void showAppointments(ArrayList<Appointment> appointments) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        // Sinhala and Tamil titles use a custom TextView so the language font applies. Sinhala
        // wraps the count in "^" and "&", Tamil wraps it in parentheses, and any other language
        // gets the plain English title.
        if (LANG_ID == 1) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            title_tv.setText(monthAry[MONTH_ID] + " " + dialogTitleLng[LANG_ID] + " ^" + appointments.size() + "&");
            builderSingle.setCustomTitle(title_tv);
        } else if (LANG_ID == 2) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            title_tv.setText(monthAry[MONTH_ID] + " " + dialogTitleLng[LANG_ID] + " (" + appointments.size() + ")");
            builderSingle.setCustomTitle(title_tv);
        } else {
            builderSingle.setTitle("Events in " + monthAryEn[MONTH_ID] + " - (" + appointments.size() + ")");
        }

        // Built on the application context, using the list object that was passed in.
        final AppointmentAdapter appointmentAdapter = new AppointmentAdapter(
                getActivity().getApplicationContext(), R.layout.appointment_item, appointments);

        builderSingle.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        // which is the tapped row's position, so getItem returns that appointment. Its id and
        // start and end times go to Util.viewCalendarEvent.
        builderSingle.setAdapter(appointmentAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.eventAnalytics(mTracker, "Events", "Show in " + monthAryEn[MONTH_ID]);
                Appointment appointment = appointmentAdapter.getItem(which);
                Util.viewCalendarEvent(getActivity(), appointment.getId(),
                        appointment.getStartDate(), appointment.getEndDate());
            }
        });
        AlertDialog alert = builderSingle.create();
        alert.show();

        // The dialog's buttons exist only after show(), so the Close button is restyled here with
        // the language font, the translated text and 18sp. Removing the transformation stops the
        // text being forced to capitals.
        if (LANG_ID == 1 || LANG_ID == 2) {
            Button buttonNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            buttonNegative.setTypeface(FONT);
            buttonNegative.setText(closeTitleLng[LANG_ID]);
            buttonNegative.setTextSize(18f);
            buttonNegative.setTransformationMethod(null);
        }
    }

    /**
     * load this month's calendar events into appointmentArrayList and mark their dates in holidayEventList
     */
    private void loadAppointments() {
        // Filled locally and assigned to the field only in finally.
        ArrayList<Appointment> appointments = new ArrayList<>();
        Cursor cursor = null;
        try {

            // The range runs from the 1st at 00:00:00 to the last day at 23:59:59, in the device's
            // default time zone. For example, May gives day 1 to monthDaysAry[4]. Calendar.set
            // leaves milliseconds at the current instant's value, so they are cleared apart.
            Calendar startTime = Calendar.getInstance();
            startTime.set(AnalyticsApplication.YEAR, MONTH_ID, 1, 0, 0, 0);
            startTime.set(Calendar.MILLISECOND, 0);
            Calendar endTime = Calendar.getInstance();
            // The last day comes from the shared day-count array for this month.
            endTime.set(AnalyticsApplication.YEAR, MONTH_ID, AnalyticsApplication.monthDaysAry
                    [MONTH_ID], 23, 59, 59);
            // Only the start time is tested, so an event that begins before the 1st and runs into
            // the month is not returned; rows flagged as deleted are left out.
            String selection = "(( " + CalendarContract.Events.DTSTART + " >= " + startTime
                    .getTimeInMillis() + " ) AND ( " + CalendarContract.Events.DTSTART +
                    " <= " + endTime.getTimeInMillis() + " ) AND ( " + CalendarContract.Events.DELETED
                    + " != 1 ) )";
            // This column order sets the cursor indexes 0 to 3 that are read below.
            String[] projection = new String[]{CalendarContract.Events._ID,
                    CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND};

            ContentResolver contentResolver = getActivity().getContentResolver();
            // Sorted by start time, so the dialog lists events in that order.
            cursor = contentResolver.query(Uri.parse(Util.CONTENT_URI),
                    projection, selection, null, "dtstart ASC");
            assert cursor != null;
            if (cursor.moveToFirst()) {
                do {
                    Appointment event = new Appointment();
                    // Start and end are passed as the raw strings read from the cursor.
                    event.appointment(cursor.getInt(0), cursor.getString(1),
                            cursor.getString(2), cursor.getString(3));
                    appointments.add(event);

                    String startDate = Util.formatDate(cursor.getString(2));
                    String endDate = Util.formatDate(cursor.getString(3));

                    // Each event marks its start date, even one the month also marks as a holiday;
                    // the list accepts duplicates.
                    holidayEventList.add(startDate + "event");

                    // The result is cast to int, and only whether it is above zero matters here.
                    int moreDays = (int) Util.generateMoreDates(startDate, endDate);

                    // For an event spanning further days, every date currently held in the shared
                    // moreEventArray is marked with "event" too.
                    if (moreDays > 0) {
                        for (String dateEvent : moreEventArray) {
                            holidayEventList.add(dateEvent + "event");
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure partway keeps the appointments read so far, because the list is still
            // assigned in finally.
            Util.logException(TAG, e.toString());
        } finally {
            // Handed over whole, so the events button never lists one still being filled.
            appointmentArrayList = appointments;
            if (cursor != null) cursor.close();
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
     * The calendar query therefore stays off the UI thread, and all view changes stay on it.
     */
    private class LoadEventAsync extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new list is made for each load before the background step adds event marks to it,
            // so marks from an earlier load do not carry over.
            holidayEventList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Without permission no query runs, appointmentArrayList keeps its earlier value, and
            // only holidays are marked.
            if (AnalyticsApplication.isCanReadCalendar) {
                loadAppointments();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Holidays come from the shared per-month array. A null entry throws in the loop and
            // is caught by the outer catch, which leaves the grid marks unchanged.
            ArrayList<Holiday> holidays = AnalyticsApplication.holidayArray[MONTH_ID];
            try {
                for (Holiday holiday : holidays) {
                    try {
                        View holidayItem = View.inflate(getActivity(), R.layout.holiday_item, null);
                        TextView day_tv = (TextView) holidayItem.findViewById(R.id.dayTv);
                        TextView name_tv = (TextView) holidayItem.findViewById(R.id.holidayNameTv);
                        TextView date_tv = (TextView) holidayItem.findViewById(R.id.holidayDateTv);
                        name_tv.setTypeface(FONT);
                        date_tv.setTypeface(FONT);

                        // Holiday dates are yyyy-MM-dd, so the third part is the two-digit day of
                        // month, shown with any leading zero, such as 07.
                        String[] separatedTime = holiday.getHolidayDate().split("-");

                        GregorianCalendar calendar = new GregorianCalendar();
                        String eventHoliday = holiday.getHolidayDate();
                        String holidayType = holiday.getHolidayType();
                        // Locale.ENGLISH makes the parse independent of the device locale.
                        Date sourceDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(eventHoliday);
                        calendar.setTime(sourceDate);

                        day_tv.setText(separatedTime[2]);
                        name_tv.setText(holidayAry[holiday.getHolidayId()]);
                        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1
                        // indexes dayAry from Sunday at 0; a Tuesday gives 3 - 1 = 2.
                        date_tv.setText(dayAry[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
                        eventDynamicLayout.addView(holidayItem);
                        // The holiday type is the suffix here, where calendar events use "event".
                        holidayEventList.add(eventHoliday + holidayType);
                    } catch (ParseException e) {
                        Util.logException(TAG + " LoadEvt", e.toString());
                    }
                }

                // The grid marks are handed over only after all holiday rows are added. An
                // exception outside the per-holiday catch skips this update.
                adapter.setItems(holidayEventList);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                Util.logException(TAG + " LoadEvtPst", e.toString());
            }
        }
    }
}
