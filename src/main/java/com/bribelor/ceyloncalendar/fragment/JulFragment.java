/*
 * Shows one fixed month of the calendar year as a day grid, with localized weekday headers, a list
 * of that month's holidays below it, and a dialog of device calendar events opened from the
 * activity's shared floating button. onCreateView picks the font and string arrays for the saved
 * language, fills the headers and builds the grid adapter. Each resume, or becoming visible while
 * resumed, clears old holiday rows and starts LoadEventAsync. That task queries the device
 * calendar off the UI thread, adding a marker for each event's start date to holidayEventList and
 * storing the appointments. Back on the UI thread it inflates one row per holiday, appends holiday
 * markers and hands the whole list to the adapter; year, per-month holiday and extra-date lists
 * and the calendar permission flag come from static AnalyticsApplication fields.
 */
package com.bribelor.ceyloncalendar.fragment;

import android.annotation.SuppressLint;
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

public class JulFragment extends Fragment {

    /**
     * Root of the inflated layout; loadEventsHolidays looks up the holiday row container in it on
     * every load.
     */
    private View view;
    private TextView sunTv, monTv, tueTv, wedTv, thuTv, friTv, satTv;
    /**
     * Events found by the last finished load; stays null until a load has run loadAppointments,
     * and showEventsList does nothing while it is null.
     */
    private ArrayList<Appointment> appointmentArrayList;
    public CeylonCalendarAdapter adapter;
    public GregorianCalendar month, itemMonth;// calendar instances.
    /**
     * Day markers for the grid adapter: a date string followed by "event" for calendar events, or
     * followed by the holiday type for holidays.
     */
    public ArrayList<String> holidayEventList;
    private LoadEventAsync loadEventAsync;
    private LinearLayout eventDynamicLayout;
    private Typeface FONT;
    /**
     * 0, 1 and 2 select the _en, _si and _ta string arrays with their matching fonts; the value
     * also indexes the *_in_lang arrays.
     */
    private int LANG_ID;
    private String TAG, dayAry[], holidayAry[], holidayLng[], monthAryEn[], dialogTitleLng[], closeTitleLng[];

    //month id specify
    protected static final int MONTH_ID = 6;

    /**
     * The same list object held in AnalyticsApplication.moreEventArray for this month, so clearing
     * it here clears it for every holder.
     */
    private ArrayList<String> moreEventArray;
    private String[] monthAry;
    private Tracker mTracker;
    private AnalyticsApplication application;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_month, container, false);

        application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        month = (GregorianCalendar) GregorianCalendar.getInstance();
        itemMonth = (GregorianCalendar) month.clone();
        // MONTH_ID is a zero-based Calendar month, so 6 is July; month is moved to its first day
        // in the app-wide year before the adapter receives it.
        month.set(AnalyticsApplication.YEAR, MONTH_ID, 1);
        holidayEventList = new ArrayList<String>();
        adapter = new CeylonCalendarAdapter(mTracker, getActivity(), month);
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
        monthAryEn = getResources().getStringArray(R.array.month_list_en);
        holidayLng = getResources().getStringArray(R.array.holiday_in_lang);
        dialogTitleLng = getResources().getStringArray(R.array.dialog_in_lang);
        closeTitleLng = getResources().getStringArray(R.array.close_in_lang);
        // Log tag built from the first three characters of this month's English name followed by
        // "Frag".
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
        // Must run after dayAry and FONT are set above, since the headers are filled from them.
        setCalendarDay();
        calendarGridView.setAdapter(adapter);
        // Assigned before onResume runs, so each load that follows sees this month's shared list.
        moreEventArray = AnalyticsApplication.moreEventArray[MONTH_ID];
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        eventHolidayReload();
        // Only the visible page binds the activity's shared button and logs a screen view, so the
        // button always lists the month on screen.
        if (getUserVisibleHint()) {
            MainActivity.eventFab
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Permission is checked at click time, so a grant made after binding
                            // takes effect without rebinding.
                            if(AnalyticsApplication.isCanReadCalendar) {
                                showEventsList();
                            }else{
                                Util.showPermissionMessage(getActivity());
                            }
                        }
                    });
            mTracker.setScreenName(monthAryEn[MONTH_ID] + " - "+ AnalyticsApplication.YEAR);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // A fragment already resumed gets no new onResume when it becomes visible, so calling it
        // here rebinds the shared button and reloads.
        if (visible && isResumed()) {
            onResume();
        }
    }

    /**
     * Fills the seven header labels, left to right, from dayAry, whose index 0 is Sunday as the
     * DAY_OF_WEEK lookup below shows. Start day 0 keeps that order; any other value shifts by one,
     * so the first column shows dayAry[1] and the last dayAry[0]. Sinhala names are cut to per-day
     * lengths of three to six characters, others to three, and each entry must be at least that
     * long or substring throws.
     */
    private void setCalendarDay() {
        int selectedDay = AnalyticsApplication
                .getStartDayWeek(getActivity());
        if (selectedDay == 0) {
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
        } else {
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
     * Runs on every resume before a new load, dropping stale state so rows and markers are rebuilt
     * rather than added on top of the old ones.
     */
    public void eventHolidayReload() {
        try {
            if (AnalyticsApplication.isSettingsUpdated(getActivity()) && adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // When the app signals a reload, the shared extra-date list is emptied so it is
            // rebuilt from scratch.
            if (AnalyticsApplication.isReloadNow(getActivity()) && moreEventArray != null) {
                moreEventArray.clear();
            }
            // Removing the old rows keeps holidays from appearing twice after each resume; nulling
            // the field makes loadEventsHolidays look the container up again.
            if (eventDynamicLayout != null) {
                eventDynamicLayout.removeAllViews();
                eventDynamicLayout = null;
            }
        } catch (Exception e) {
            Util.logException(TAG + " EntHolReld", e.toString());
        }
        // Outside the try, so a new load starts even when the cleanup above throws.
        loadEventsHolidays();
    }

    protected void loadEventsHolidays() {
        // Fetched again on each load because eventHolidayReload sets this field to null.
        eventDynamicLayout = (LinearLayout) view.findViewById(R.id.dynamicLinearLayout);
        // A load still running from an earlier resume is cancelled, so it lists no holidays twice.
        if (loadEventAsync != null) loadEventAsync.cancel(false);
        loadEventAsync = new LoadEventAsync();
        loadEventAsync.execute();
    }

    /**
     * AsyncTask calls onPostExecute only for a task that was not cancelled, so a cancelled load
     * neither adds rows nor replaces the adapter's items.
     */
    @SuppressWarnings("null")
    private class LoadEventAsync extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Started anew on the UI thread before doInBackground adds calendar event markers, so
            // holidays are added after events and both reach the adapter together.
            holidayEventList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Without calendar permission no events are read, and only holidays reach the adapter.
            if(AnalyticsApplication.isCanReadCalendar) {
                loadAppointments();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Holidays for this month, read on the UI thread after the background part has
            // finished.
            ArrayList<Holiday> list = AnalyticsApplication.holidayArray[MONTH_ID];
            try {
                for (Holiday holiday : list) {
                    try {
                        @SuppressLint("InflateParams")
                        View holidayView = View.inflate(getActivity(), R.layout.holiday_item, null);
                        Calendar gregorianCalendar;
                        TextView day_tv = (TextView) holidayView.findViewById(R.id.dayTv);
                        TextView name_tv = (TextView) holidayView.findViewById(R.id.holidayNameTv);
                        TextView date_tv = (TextView) holidayView.findViewById(R.id.holidayDateTv);
                        name_tv.setTypeface(FONT);
                        date_tv.setTypeface(FONT);
                        // Dates are "yyyy-MM-dd", so the split gives year, month and day, and
                        // index 2 is the day of month shown in the row.
                        String holidayEventTime[] = holiday.getHolidayDate().split("-");
                        gregorianCalendar = new GregorianCalendar();
                        String eventHoliday = holiday.getHolidayDate();
                        String holidayType = holiday.getHolidayType();
                        // Parsed only to find the weekday; a date that will not parse throws
                        // ParseException and skips just this holiday.
                        Date formatEventDate = new SimpleDateFormat(
                                "yyyy-MM-dd", Locale.ENGLISH)
                                .parse(eventHoliday);
                        gregorianCalendar.setTime(formatEventDate);
                        day_tv.setText(holidayEventTime[2]);
                        name_tv.setText(holidayAry[holiday.getHolidayId()]);
                        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a Wednesday
                        // gives 4 and the label comes from dayAry[3].
                        date_tv.setText(dayAry[gregorianCalendar.get(Calendar.DAY_OF_WEEK) - 1]);
                        eventDynamicLayout.addView(holidayView);
                        // Added after the event markers written in doInBackground, so the list
                        // holds events first, then holidays.
                        holidayEventList.add(eventHoliday + holidayType);
                    } catch (ParseException e) {
                        Util.logException(TAG + " LoadEvt", e.toString());
                    }
                }
                // The combined list replaces the adapter's items in one step, and only then is the
                // grid redrawn.
                adapter.setItems(holidayEventList);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                Util.logException(TAG + " LoadEvtPst", e.toString());
            }
        }
    }

    /**
     * With a null list (no load finished yet) nothing happens; an empty list shows a toast;
     * otherwise the use is logged and the dialog opens.
     */
    private void showEventsList() {
        if (appointmentArrayList != null) {
            if (appointmentArrayList.size() > 0) {
                Util.eventAnalytics(mTracker, "Events", "List in "+monthAryEn[MONTH_ID]);
                showAppointments(appointmentArrayList);
            } else {
                Toast.makeText(getActivity(), "No Events!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a dialog listing the given events, with a title in the saved language that ends with
     * the event count.
     */
    @SuppressLint("InflateParams")
    private void showAppointments(
            final ArrayList<Appointment> appointmentArrayList) {
        final AppointmentAdapter appointmentAdapter;
        TextView title_tv;
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        if (LANG_ID == 1) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            // The Sinhala title wraps the count in ^ and &, the Tamil title in parentheses, and
            // other languages get a fixed English title.
            title_tv.setText(monthAry[MONTH_ID] + " " + dialogTitleLng[LANG_ID] +  " ^" + appointmentArrayList.size() + "&");
            builderSingle.setCustomTitle(title_tv);
        } else if (LANG_ID == 2) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            title_tv.setText(monthAry[MONTH_ID] + " " + dialogTitleLng[LANG_ID] +  " (" + appointmentArrayList.size() + ")");
            builderSingle.setCustomTitle(title_tv);
        } else {
            builderSingle.setTitle("Events in "+monthAryEn[MONTH_ID]
                    +" - ("+appointmentArrayList.size()+")");
        }
        // Rows are drawn by AppointmentAdapter with the application context, from the list passed
        // in.
        appointmentAdapter = new AppointmentAdapter(getActivity()
                .getApplicationContext(), R.layout.appointment_item,
                appointmentArrayList);
        builderSingle.setNegativeButton("Close",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builderSingle.setAdapter(appointmentAdapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Util.eventAnalytics(mTracker, "Events", "Show in "+ monthAryEn[MONTH_ID]);
                        Appointment item = appointmentAdapter.getItem(which);
                        // Opens the chosen event by its calendar id and start and end values,
                        // after logging the tap.
                        Util.viewCalendarEvent(getActivity(), item.getId(), item.getStartDate(), item.getEndDate());
                    }
                });
        final AlertDialog alert = builderSingle.create();
        alert.show();
        // Done after show(), because AlertDialog.getButton returns null until the dialog is shown.
        if (LANG_ID == 1 || LANG_ID == 2) {
            Button buttonNegative = alert
                    .getButton(AlertDialog.BUTTON_NEGATIVE);
            buttonNegative.setTypeface(FONT);
            buttonNegative.setText(closeTitleLng[LANG_ID]);
            buttonNegative.setTextSize(18);
            // With no transformation method the label shows as given, without the button's default
            // all-caps style.
            buttonNegative.setTransformationMethod(null);
        }
    }

    /**
     * Runs on the background thread. Reads this month's events from the device calendar into a new
     * list, adds date markers to holidayEventList for each, then publishes the list in the finally
     * block.
     */
    private void loadAppointments() {
        ArrayList<Appointment> appointments = new ArrayList<>();
        Cursor cursor = null;
        try {
            String startDate, endDate,selection;
            Calendar startCalendar = Calendar.getInstance();
            // Range starts at midnight on day 1 with milliseconds zeroed and ends at 23:59:59 on
            // the last day, taken from monthDaysAry; a month of 31 days ends on day 31.
            startCalendar.set(AnalyticsApplication.YEAR, MONTH_ID, 1, 0, 0, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.set(AnalyticsApplication.YEAR, MONTH_ID,
                    AnalyticsApplication.monthDaysAry[MONTH_ID], 23, 59, 59);
            // Only events whose start lies inside the month and that are not marked deleted are
            // returned; an event that starts in the previous month is left out even if it runs
            // into this one.
            selection = "(( " + CalendarContract.Events.DTSTART + " >= "
                    + startCalendar.getTimeInMillis() + " ) AND ( "
                    + CalendarContract.Events.DTSTART + " <= "
                    + endCalendar.getTimeInMillis() + " ) AND ( "
                    + CalendarContract.Events.DELETED + " != 1 ) )";
            final String[] projection = new String[]{CalendarContract.Events._ID,
                    CalendarContract.Events.TITLE,
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND};
            // Sorted by start time, so the dialog lists events in date order.
            cursor = getActivity().getContentResolver().query(
                    Uri.parse(Util.CONTENT_URI),
                    projection, selection, null, "dtstart ASC");
            assert cursor != null;
            if (cursor.moveToFirst()) {
                do {
                    Appointment appointment = new Appointment();
                    // Column indexes follow the projection order: id, title, start, end.
                    appointment.appointment(cursor.getInt(0),
                            cursor.getString(1), cursor.getString(2),
                            cursor.getString(3));
                    appointments.add(appointment);
                    startDate = Util.formatDate(cursor.getString(2));
                    endDate = Util.formatDate(cursor.getString(3));
                    holidayEventList.add(startDate + "event");
                    // For an event lasting more than one day, every date currently in the shared
                    // moreEventArray is also marked as an event day.
                    int moreDays = (int) Util.generateMoreDates(startDate, endDate);
                    if (moreDays > 0) {
                        for (String dateEvent : moreEventArray) {
                            holidayEventList.add(dateEvent + "event");
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Events read before a failure are kept and still published by the finally block.
            Util.logException(TAG, e.toString());
        } finally {
            // Handed over whole, so the events button never lists one still being filled.
            appointmentArrayList = appointments;
            if (cursor != null) cursor.close();
        }
    }

}
