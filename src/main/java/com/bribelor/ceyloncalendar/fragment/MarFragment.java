/*
 * Shows one calendar month as a day grid, a list of that month's holidays and a dialog of the
 * phone's calendar events; the month is zero-based Calendar index MONTH_ID (March) of
 * AnalyticsApplication.YEAR. onCreateView picks fonts and string arrays by the saved language,
 * labels the weekday header and attaches a CeylonCalendarAdapter. Each onResume calls
 * eventHolidayReload, which starts a LoadEventAsync task. That task queries the system calendar
 * off the UI thread, filling appointmentArrayList and date markers in holidayEventList. Back on
 * the UI thread it adds one row per holiday and hands holidayEventList to the adapter. While the
 * page is visible it binds the activity's shared event button to a dialog of the loaded
 * appointments and reports a screen view to the analytics tracker.
 */
package com.bribelor.ceyloncalendar.fragment;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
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

public class MarFragment extends Fragment {
    /**
     * Zero-based Calendar month index, so 2 is March; it also indexes the per-month arrays in
     * AnalyticsApplication and the month name arrays.
     */
    protected static final int MONTH_ID = 2;

    /**
     * Stays null until the first background load finishes, so the events button does nothing
     * before then; it becomes an empty list when the calendar query finds no rows or fails.
     */
    private ArrayList<Appointment> appointmentArrayList;
    private String[] monthAry, dayAry, holidayAry;
    private String[] monthAryEn, holidayLng, dialogTitleLng, closeTitleLng;
    private LinearLayout eventDynamicLayout;
    private View view;
    private Typeface FONT;
    private String TAG;
    // Tracker Objects and Strings..
    private AnalyticsApplication application;
    private Tracker mTracker;
    private TextView sunTv, monTv, tueTv, wedTv, thuTv, friTv, satTv;
    private ArrayList<String> moreEventArray;

    // Calendar Components..
    public CeylonCalendarAdapter adapter;
    public GregorianCalendar month, itemMonth;
    /**
     * Date strings with a suffix: "event" after each calendar event day, or the holiday type after
     * each holiday date; the adapter gets this list to style day cells.
     */
    public ArrayList<String> holidayEventList;
    private LoadEventAsync loadEventAsync;
    /**
     * Selects resources: 0 uses the _en arrays and Util.fontEnglish, 1 the _si arrays and
     * Util.fontSinhala, 2 the _ta arrays and Util.fontTamil; the *_in_lang arrays are indexed by
     * it directly.
     */
    private int LANG_ID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_month, container, false);
        application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        /* Assign Gregorian Calendar Obj */
        month = (GregorianCalendar) GregorianCalendar.getInstance();
        // Cloned before the set call below, so itemMonth keeps the current date while month moves
        // to this fragment's month.
        itemMonth = (GregorianCalendar) month.clone();
        // Day 1 of month MONTH_ID in the app's chosen year; the adapter built next lays out its
        // grid from this calendar.
        month.set(AnalyticsApplication.YEAR, MONTH_ID, 1);
        /* Assign Holiday Event List Obj */
        holidayEventList = new ArrayList<>();
        /* Assign the calendar adapter */
        adapter = new CeylonCalendarAdapter(mTracker, getActivity(), month);
        /* Setup Headers and Grid View */
        TextView month_tv = (TextView) view.findViewById(R.id.monthTv);
        TextView holiday_tv = (TextView) view.findViewById(R.id.holidayTv);
        GridView calendarGridView = (GridView) view.findViewById(R.id.calendarGridView);
        /* Setup Text Views */
        sunTv = (TextView) view.findViewById(R.id.dayTvSun);
        monTv = (TextView) view.findViewById(R.id.dayTvMon);
        tueTv = (TextView) view.findViewById(R.id.dayTvTue);
        wedTv = (TextView) view.findViewById(R.id.dayTvWed);
        thuTv = (TextView) view.findViewById(R.id.dayTvThu);
        friTv = (TextView) view.findViewById(R.id.dayTvFri);
        satTv = (TextView) view.findViewById(R.id.dayTvSat);
        /* Assign Language */
        LANG_ID = AnalyticsApplication.getLanguage(getActivity());
        /* Assigning Typeface */
        if (LANG_ID == 0) {
            FONT = Util.fontEnglish();
            monthAry = getResources().getStringArray(R.array.month_list_en);
            dayAry = getResources().getStringArray(R.array.day_list_en);
            holidayAry = getResources().getStringArray(R.array.holiday_en);
        } else if (LANG_ID == 1) {
            FONT = Util.fontSinhala(getActivity());
            monthAry = getResources().getStringArray(R.array.month_list_si);
            dayAry = getResources().getStringArray(R.array.day_list_si);
            holidayAry = getResources().getStringArray(R.array.holiday_si);
        } else if (LANG_ID == 2) {
            FONT = Util.fontTamil(getActivity());
            monthAry = getResources().getStringArray(R.array.month_list_ta);
            dayAry = getResources().getStringArray(R.array.day_list_ta);
            holidayAry = getResources().getStringArray(R.array.holiday_ta);
        }
        /* Assigning Language List */
        monthAryEn = getResources().getStringArray(R.array.month_list_en);
        holidayLng = getResources().getStringArray(R.array.holiday_in_lang);
        dialogTitleLng = getResources().getStringArray(R.array.dialog_in_lang);
        closeTitleLng = getResources().getStringArray(R.array.close_in_lang);
        // Setup Tag for debug
        TAG = monthAryEn[MONTH_ID].substring(0, 3) + "Frag";
        /* Assigning Text Views with Approriate Fonts */
        sunTv.setTypeface(FONT);
        monTv.setTypeface(FONT);
        tueTv.setTypeface(FONT);
        wedTv.setTypeface(FONT);
        thuTv.setTypeface(FONT);
        friTv.setTypeface(FONT);
        satTv.setTypeface(FONT);
        month_tv.setTypeface(FONT);
        holiday_tv.setTypeface(FONT);
        // The month header uses the localized name, while TAG and the analytics strings use the
        // English name so reports are the same in every language.
        month_tv.setText(monthAry[MONTH_ID]);
        holiday_tv.setText(holidayLng[LANG_ID]);
        /* Setup Calendar Days*/
        setCalendarDay();
        // set the day cell adapter
        calendarGridView.setAdapter(adapter);
        // every month have a one more event list for hold data
        moreEventArray = AnalyticsApplication.moreEventArray[MONTH_ID];
        // Return the view
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before the visibility check, so every resumed page in the pager reloads its
        // holidays and events, not just the one on screen.
        eventHolidayReload();
        if (getUserVisibleHint()) {
            // eventFab belongs to the activity and is shared by all month pages, so the visible
            // page rebinds it here and the button then shows this month's events.
            MainActivity.eventFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AnalyticsApplication.isCanReadCalendar) {
                        showEventsList();
                    } else Util.showPermissionMessage(getActivity());
                }
            });
            // Set Screen for analytics
            mTracker.setScreenName(monthAryEn[MONTH_ID] + " - " + AnalyticsApplication.YEAR);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // In a pager, a page can already be resumed when it is swiped into view; running onResume
        // again rebinds the button and sends the screen view for this month.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    /* create a method for setting calendar day */
    private void setCalendarDay() {
        /* Starting day from Sunday or Monday */
        int day = AnalyticsApplication.getStartDayWeek(getActivity());
        if (day == 0) { // 0 = Sunday
            // Sinhala names are cut to a different length per day (4, 4, 3, 4, 5, 6, 5 characters
            // from Sunday on); the other languages use three characters for every day.
            if (LANG_ID == 1) {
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
        } else { // 1 = Monday
            // With a Monday start, the seven fixed views act as columns: sunTv is the first column
            // and shows Monday (dayAry[1]), and satTv shows Sunday (dayAry[0]). Each Sinhala name
            // keeps the same cut length it has with a Sunday start.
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

    /*Reload Event and Holiday */
    public void eventHolidayReload() {
        // Any exception in these steps is logged, and the reload still goes on to
        // loadEventsHolidays below.
        try {
            /* Refresh Calendar when setting Updates */
            if (AnalyticsApplication.isSettingsUpdated(getActivity()) && adapter != null) {
                // Redraws the grid with the current adapter data when settings changed, before the
                // new load replaces the holiday list.
                adapter.notifyDataSetChanged();
            }
            /* Clear More Event Array if required */
            if (AnalyticsApplication.isReloadNow(getActivity())) {
                if (moreEventArray != null) {
                    moreEventArray.clear();
                }
            }
            /* Allow dynamic layout to remove all the view items */
            if (eventDynamicLayout != null) {
                eventDynamicLayout.removeAllViews();
                eventDynamicLayout = null;
            }
        } catch (Exception ex) {
            Util.logException(TAG + " EntHolReld", ex.toString());
        }
        // Load Events and Holidays
        loadEventsHolidays();
    }

    /*Setup Holiday Dynamic View and Get Events from Phone */
    @SuppressWarnings("ConstantConditions")
    protected void loadEventsHolidays() {
        // Looked up again on every load because eventHolidayReload sets the field to null after
        // emptying it.
        eventDynamicLayout = (LinearLayout) view.findViewById(R.id.dynamicLinearLayout);
        // Each call starts a new task; holidayEventList is started anew on the UI thread before the
        // background query begins.
        // A load still running from an earlier resume is cancelled, so it lists no holidays twice.
        if (loadEventAsync != null) loadEventAsync.cancel(false);
        loadEventAsync = new LoadEventAsync();
        loadEventAsync.execute();
    }

    /* Method for show loaded events in dialog list */
    private void showEventsList() {
        // A null list means no load has finished yet, so the tap is ignored; an empty list shows a
        // toast instead.
        if (appointmentArrayList != null) {
            if (appointmentArrayList.size() > 0) {
                Util.eventAnalytics(mTracker, "Events", "List in " + monthAryEn[MONTH_ID]);
                showAppointments(appointmentArrayList);
            } else {
                Toast.makeText(getActivity(), "No Events!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*Show Appointments in the dialog List with Item Click */
    private void showAppointments(ArrayList<Appointment> appointmentArrayList) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        /* Setup Dialog Title with Typefaces */
        if (LANG_ID == 1) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View title_view = inflater.inflate(R.layout.dialog_title, null);
            TextView title_tv = (TextView) title_view;
            title_tv.setTypeface(FONT);
            title_tv.setText(monthAry[MONTH_ID] + " " + dialogTitleLng[LANG_ID] + " ^" + appointmentArrayList.size() + "&");
            builderSingle.setCustomTitle(title_tv);
        } else if (LANG_ID == 2) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View title_view = inflater.inflate(R.layout.dialog_title, null);
            TextView title_tv = (TextView) title_view;
            title_tv.setTypeface(FONT);
            title_tv.setText(monthAry[MONTH_ID] + " " + dialogTitleLng[LANG_ID] + " (" + appointmentArrayList.size() + ")");
            builderSingle.setCustomTitle(title_tv);
        } else {
            // English uses the standard title, so no custom font is applied.
            builderSingle.setTitle("Events in " + monthAryEn[MONTH_ID] + " - (" + appointmentArrayList.size() + ")");
        }
        // Gets the application context rather than the activity, and the same list the dialog
        // title counts.
        final AppointmentAdapter appointmentAdapter = new AppointmentAdapter(getActivity().getApplicationContext(),
                R.layout.appointment_item,
                appointmentArrayList);
        // When user click on Dialog Close..
        builderSingle.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // when user click on list item
        builderSingle.setAdapter(appointmentAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.eventAnalytics(mTracker, "Events", "Show in " + monthAryEn[MONTH_ID]);
                // which is the tapped row's position, so the adapter returns that appointment; its
                // id and start and end times open the event in the calendar app.
                Appointment appointment = appointmentAdapter.getItem(which);
                /* When user clicks it will direct to event view */
                Util.viewCalendarEvent(getActivity(), appointment.getId(),
                        appointment.getStartDate(), appointment.getEndDate());
            }
        });
        AlertDialog alert = builderSingle.create();
        alert.show();
        /* Assigning Typeface for Dialog close button */
        if (LANG_ID == 1 || LANG_ID == 2) {
            Button buttonNegative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            buttonNegative.setTypeface(FONT);
            buttonNegative.setText(closeTitleLng[LANG_ID]);
            buttonNegative.setTextSize(18);
            buttonNegative.setTransformationMethod(null);
        }
    }

    /* Calendar Event Loader  */
    @SuppressWarnings("ConstantConditions")
    private void loadAppointments() {
        ArrayList<Appointment> appointments = new ArrayList<>();
        Cursor cursor = null;
        try {
            Calendar beginTime = Calendar.getInstance();
            // The range runs from the first of the month at 00:00:00.000 to the last day, taken
            // from monthDaysAry, at 23:59:59. An event counts for the month only when its start
            // falls in that range.
            beginTime.set(AnalyticsApplication.YEAR, MONTH_ID, 1, 0, 0, 0);
            beginTime.set(Calendar.MILLISECOND, 0);
            Calendar endTime = Calendar.getInstance();
            endTime.set(AnalyticsApplication.YEAR, MONTH_ID, AnalyticsApplication.monthDaysAry[MONTH_ID], 23, 59, 59);
            String clause = "(( " + CalendarContract.Events.DTSTART + " >= " + beginTime.getTimeInMillis() + " ) AND ( "
                    + CalendarContract.Events.DTSTART + " <= " + endTime.getTimeInMillis() + " ) AND ( "
                    + CalendarContract.Events.DELETED + " != 1 ) )";
            // The cursor reads columns by position below, so this order must stay as written: 0 is
            // the id, 1 the title, 2 the start and 3 the end.
            String[] projection = new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE,
                    CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND};
            cursor = getActivity().getContentResolver()
                    .query(CalendarContract.Events.CONTENT_URI, projection,
                            clause, null, CalendarContract.Events.DTSTART + " ASC");
            assert cursor != null;
            if (cursor.moveToFirst()) {
                // Let's check all info from SystemCalendar and add it to
                // arrayList
                do {
                    Appointment appointment = new Appointment();
                    appointment.appointment(
                            cursor.getInt(0), cursor.getString(1),
                            cursor.getString(2), cursor.getString(3));
                    appointments.add(appointment);
                    // Get Date and Month of the Event
                    String start_date = Util.formatDate(cursor.getString(2));
                    String end_date = Util.formatDate(cursor.getString(3));
                    // Each event marks its start day with the "event" suffix, the same marker the
                    // holiday list uses for holiday types.
                    holidayEventList.add(start_date + "event");
                    // When generateMoreDates returns more than zero, every date now in
                    // moreEventArray is also marked as an event day; the list is read as
                    // generateMoreDates leaves it.
                    int multi_day = (int) Util.generateMoreDates(start_date, end_date);
                    if (multi_day > 0) {
                        for (String dt : moreEventArray) {
                            holidayEventList.add(dt + "event");
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            // A failure ends the row loop early; the rows added before it are still kept for the
            // events button.
            Util.logException(TAG, ex.toString());
        } finally {
            // Handed over whole, so the events button never lists one still being filled.
            appointmentArrayList = appointments;
            if (cursor != null) cursor.close();
        }
    }

    /* Asynchronous Event Loader */
    @SuppressWarnings("ConstantConditions")
    private class LoadEventAsync extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new list here, before doInBackground, keeps reloads from piling up old dates.
            holidayEventList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Void... params) {
            //LOAD Appointments..
            if (AnalyticsApplication.isCanReadCalendar) {
                // Without calendar permission the query is skipped, so appointmentArrayList keeps
                // its earlier value and only holidays reach the grid.
                loadAppointments();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so views can be added here; the holiday list for this month
            // comes from AnalyticsApplication.
            ArrayList<Holiday> holidayArrayList = AnalyticsApplication.holidayArray[MONTH_ID];
            try {
                for (Holiday holiday : holidayArrayList) {
                    try {
                        View holidayView = View.inflate(getActivity(), R.layout.holiday_item, null);
                        TextView day_tv = (TextView) holidayView.findViewById(R.id.dayTv);
                        TextView nam_tv = (TextView) holidayView.findViewById(R.id.holidayNameTv);
                        TextView dat_tv = (TextView) holidayView.findViewById(R.id.holidayDateTv);
                        nam_tv.setTypeface(FONT);
                        dat_tv.setTypeface(FONT);
                        // Get Holiday Date
                        String separate[] = holiday.getHolidayDate().split("-");
                        Calendar dateCal = new GregorianCalendar();
                        String h_date = holiday.getHolidayDate();
                        String h_type = holiday.getHolidayType();
                        // parse the string to date
                        Date mEvent = new SimpleDateFormat("yyyy-MM-dd",
                                Locale.ENGLISH).parse(h_date);
                        dateCal.setTime(mEvent);
                        // Display Date and Event
                        day_tv.setText(separate[2]);
                        nam_tv.setText(holidayAry[holiday.getHolidayId()]);
                        // Calendar.DAY_OF_WEEK counts from Sunday = 1, so a Sunday holiday gives
                        // index 0, the first entry of dayAry.
                        dat_tv.setText(dayAry[dateCal.get(Calendar.DAY_OF_WEEK) - 1]);
                        // Add Dynamic view to Linear Layout
                        eventDynamicLayout.addView(holidayView);
                        // keep holiday event date for change calendar cell design
                        holidayEventList.add(h_date + h_type);
                    } catch (ParseException ex) {
                        // A bad date skips only this holiday's row and marker, and the loop goes
                        // on to the next holiday.
                        Util.logException(TAG + " LoadEvt", ex.toString());
                    }
                }
                // set holiday list with holiday event list
                adapter.setItems(holidayEventList);
                adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                Util.logException(TAG + " LoadEvtPst", ex.toString());
            }
        }
    }
}
