/*
 * Shows one month of the calendar, fixed by MONTH_ID, as a day grid with a list of that month's
 * holidays below it. It also offers the month's device calendar events through the activity's
 * floating button. onCreateView picks a font and string arrays by the saved language, labels the
 * weekday headers and attaches a CeylonCalendarAdapter to the grid. Each resume clears the holiday
 * rows and starts a LoadEventAsync. Its background step queries the calendar provider for events
 * starting in the month, and its UI step adds a row per holiday and hands the collected date
 * markers to the adapter. holidayEventList and appointmentArrayList are the state passed between
 * that task and the button's dialog.
 */
package com.bribelor.ceyloncalendar.fragment;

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

public class JunFragment extends Fragment {

    /**
     * month is moved to the 1st of MONTH_ID in AnalyticsApplication.YEAR and handed to the grid
     * adapter; itemMonth keeps a copy of the current date taken before that move.
     */
    public GregorianCalendar month, itemMonth;
    public CeylonCalendarAdapter adapter;
    private View view;
    /**
     * The language-dependent arrays are picked once per view creation; monthAryEn stays English
     * for tags and analytics whatever the language.
     */
    private String[] dayAry, monthAry, monthAryEn, holidayAry;
    /**
     * These are indexed by LANG_ID rather than by month, so each needs an entry for every language
     * id in use.
     */
    private String[] holidayLng, dialogTitleLng, closeTitleLng;
    private int LANG_ID;
    /**
     * Date markers for the grid: a holiday's date string followed by its type, or a formatted
     * event date followed by "event"; a new list is started on each load.
     */
    public ArrayList<String> holidayEventList;
    private LoadEventAsync loadEventAsync;
    private TextView sunTv, monTv, tueTv, wedTv, thuTv, friTv, satTv;
    private String TAG;
    private LinearLayout eventDynamicLayout;
    /**
     * Events found by the last load; it stays null until a load with calendar permission has run,
     * and until then the events button does nothing.
     */
    private ArrayList<Appointment> appointmentArrayList;
    private Tracker mTracker;
    private AnalyticsApplication application;
    private Typeface FONT;
    /**
     * Refers to the same list object as the application's per-month entry, so clearing it here
     * clears it there too.
     */
    private ArrayList<String> moreEventArray;
    /**
     * Zero-based like Calendar months, so 5 is June; it is also the index into the application's
     * per-month arrays and into the month name arrays.
     */
    protected static final int MONTH_ID = 5;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_month, container, false);
        application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        month = (GregorianCalendar) GregorianCalendar.getInstance();
        itemMonth = (GregorianCalendar) month.clone();
        // The set comes after the clone, so only month points at the 1st of the shown month.
        month.set(AnalyticsApplication.YEAR, MONTH_ID, 1);
        holidayEventList = new ArrayList<>();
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
        // Values 0, 1 and 2 each choose a font and three string arrays; any other value leaves
        // FONT and those arrays null.
        LANG_ID = AnalyticsApplication.getLanguage(getActivity());
        if (LANG_ID == 0) {
            FONT = Util.fontEnglish();
            monthAry = getResources().getStringArray(R.array.month_list_en);
            dayAry = getResources().getStringArray(R.array.day_list_en);
            holidayAry = getResources().getStringArray(R.array.holiday_en);
        }else if (LANG_ID == 1) {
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
        // The tag is the first three letters of the English month name plus "Frag" and prefixes
        // every logged exception; a name shorter than three characters would throw here.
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
        // Must run after LANG_ID and dayAry are set, since it reads both.
        setCalendarDay();
        calendarGridView.setAdapter(adapter);
        // Assigned last; eventHolidayReload and loadAppointments read it on every resume.
        moreEventArray = AnalyticsApplication.moreEventArray[MONTH_ID];
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, visible or not, so each month's holiday rows and markers are
        // rebuilt.
        eventHolidayReload();
        // The floating button belongs to the activity, so only the visible month binds it and
        // reports a screen view; otherwise a fragment resumed while hidden would take the button
        // over.
        if (getUserVisibleHint()) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.eventFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without read permission no events were loaded, so the user is asked for
                    // permission instead.
                    if (AnalyticsApplication.isCanReadCalendar) {
                        showEventsList();
                    } else {
                        Util.showPermissionMessage(getActivity());
                    }
                }
            });
            mTracker.setScreenName(monthAryEn[MONTH_ID] + " - " + AnalyticsApplication.YEAR);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible while already resumed brings no lifecycle call, so onResume is repeated
        // here to rebind the button and send the screen view; this also reloads the holidays a
        // second time.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    private void setCalendarDay() {
        // 0 keeps the week starting at dayAry[0]; any other value rotates the headers by one, so
        // the first column shows dayAry[1] and the last shows dayAry[0].
        int selectedDay = AnalyticsApplication.getStartDayWeek(getActivity());

        if (selectedDay == 0) {
            // For LANG_ID 1 each day keeps its own prefix length in both layouts, e.g. dayAry[5]
            // is always cut to 6 characters and dayAry[2] to 3; substring throws if a name is
            // shorter than its cut.
            if (LANG_ID == 1) {
                sunTv.setText(dayAry[0].substring(0, 4));
                monTv.setText(dayAry[1].substring(0, 4));
                tueTv.setText(dayAry[2].substring(0, 3));
                wedTv.setText(dayAry[3].substring(0, 4));
                thuTv.setText(dayAry[4].substring(0, 5));
                friTv.setText(dayAry[5].substring(0, 6));
                satTv.setText(dayAry[6].substring(0, 5));
            } else {
                // Other languages use 3-character prefixes, and a shorter day name would throw.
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

    public void eventHolidayReload(){
        // A settings change only refreshes the grid, the reload flag empties the shared
        // extra-dates list, and the old holiday rows are removed so the new load does not append
        // after them.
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
            if (eventDynamicLayout != null) {
                eventDynamicLayout.removeAllViews();
                eventDynamicLayout = null;
            }
        } catch(Exception ex){
            Util.logException(TAG + " EntHolReld", ex.toString());
        }
        loadEventsHolidays();
    }

    protected void loadEventsHolidays() {
        // Looked up again because eventHolidayReload sets the field to null after clearing it.
        eventDynamicLayout = (LinearLayout) view.findViewById(R.id.dynamicLinearLayout);
        // A load still running from an earlier resume is cancelled, so it lists no holidays twice.
        if (loadEventAsync != null) loadEventAsync.cancel(false);
        // An AsyncTask instance can be executed only once, so each load needs a new one.
        loadEventAsync = new LoadEventAsync();
        loadEventAsync.execute();
    }

    private void showEventsList() {
        // null means no load with permission has finished yet, and then the click does nothing.
        if (appointmentArrayList != null) {
            if (appointmentArrayList.size() > 0) {
                Util.eventAnalytics(mTracker, "Events", "List in " +monthAryEn[MONTH_ID]);
                showAppointments(appointmentArrayList);
            } else {
                Toast.makeText(getActivity(), "No Events!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The parameter shadows the field, so the dialog lists exactly the list passed in.
     */
    private void showAppointments(final ArrayList<Appointment> appointmentArrayList) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        if (LANG_ID == 1) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            // For this language the count is wrapped in the literal characters ^ and &, while
            // LANG_ID 2 uses parentheses.
            title_tv.setText(monthAry[MONTH_ID] + " " + dialogTitleLng[LANG_ID] + " ^" + appointmentArrayList.size() + "&");
            builderSingle.setCustomTitle(title_tv);
        } else if (LANG_ID == 2) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            title_tv.setText(monthAry[MONTH_ID] + " " + dialogTitleLng[LANG_ID] + " (" + appointmentArrayList.size() + ")");
            builderSingle.setCustomTitle(title_tv);
        } else {
            // English and any other id use the builder's default title with the English month
            // name.
            builderSingle.setTitle("Events in " + monthAryEn[MONTH_ID] + " - (" + appointmentArrayList.size() + ")");
        }
        final AppointmentAdapter appointmentAdapter = new AppointmentAdapter(getActivity().getApplicationContext(), R.layout.appointment_item, appointmentArrayList);
        // The label is English here and is replaced below for LANG_ID 1 and 2.
        builderSingle.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(appointmentAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.eventAnalytics(mTracker, "Events", "Show in " + monthAryEn[MONTH_ID]);
                Appointment appointment = appointmentAdapter.getItem(which);
                // Opens the chosen event through Util, using its provider id and its raw start and
                // end values.
                Util.viewCalendarEvent(getActivity(), appointment.getId(), appointment.getStartDate(), appointment.getEndDate());
            }
        });
        AlertDialog alert = builderSingle.create();
        alert.show();
        // getButton returns null until the dialog is shown, so restyling must follow show(); a
        // null transformation method stops the translated label being altered, e.g. upper-cased.
        if (LANG_ID == 1 || LANG_ID == 2) {
            Button buttonNegative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            buttonNegative.setTypeface(FONT);
            buttonNegative.setText(closeTitleLng[LANG_ID]);
            buttonNegative.setTextSize(18);
            buttonNegative.setTransformationMethod(null);
        }
    }

    /**
     * Each run does one load: it resets the markers on the UI thread, queries the calendar in the
     * background, then adds the holiday rows and updates the adapter on the UI thread.
     */
    private class LoadEventAsync extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Started anew on the UI thread before the background query appends event markers.
            // onPostExecute then appends holiday markers.
            holidayEventList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Without permission the query is skipped and appointmentArrayList keeps its previous
            // value.
            if (AnalyticsApplication.isCanReadCalendar) {
                loadAppointments();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Holidays come from the application's per-month list, not from the device calendar.
            ArrayList<Holiday> holidayList = AnalyticsApplication.holidayArray[MONTH_ID];
            try {
                for (Holiday holiday : holidayList) {
                    try {
                    View itemView = View.inflate(getActivity(), R.layout.holiday_item, null);
                    TextView day_tv = (TextView) itemView.findViewById(R.id.dayTv);
                    TextView name_tv = (TextView) itemView.findViewById(R.id.holidayNameTv);
                    TextView date_tv = (TextView) itemView.findViewById(R.id.holidayDateTv);
                    name_tv.setTypeface(FONT);
                    date_tv.setTypeface(FONT);
                    // Dates are expected as yyyy-MM-dd, and the third split part is shown as the
                    // day number, e.g. a date ending in "-07" shows "07" with its leading zero.
                    String[] separatedTime = holiday.getHolidayDate().split("-");
                    Calendar gregorianCalendar = new GregorianCalendar();
                    String eventHoliday = holiday.getHolidayDate();
                    String holidayType = holiday.getHolidayType();
                    Date formatEventDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(eventHoliday);
                    gregorianCalendar.setTime(formatEventDate);
                    day_tv.setText(separatedTime[2]);
                    name_tv.setText(holidayAry[holiday.getHolidayId()]);
                    // DAY_OF_WEEK counts Sunday as 1, so subtracting one gives the dayAry index:
                    // Sunday gives 0 and Saturday 6, whatever start-day setting the headers use.
                    date_tv.setText(dayAry[gregorianCalendar.get(Calendar.DAY_OF_WEEK) - 1]);
                    eventDynamicLayout.addView(itemView);
                    // The type is appended straight after the date string, with no separator.
                    holidayEventList.add(eventHoliday + holidayType);
                    } catch(ParseException e){
                        Util.logException(TAG + " LoadEvt", e.toString());
                    }
                }
                // The grid gets the markers only after all holidays are added, together with the
                // event markers added in the background.
                adapter.setItems(holidayEventList);
                adapter.notifyDataSetChanged();
            }catch(Exception e){
                Util.logException(TAG + " LoadEvtPst", e.toString());
            }
        }
    }

    /**
     * Runs on the background thread and reads getActivity() and moreEventArray from there.
     */
    private void loadAppointments() {
        ArrayList<Appointment> appointments = new ArrayList<>();
        Cursor cursor = null;
        try{
        Calendar calendarFirstMonth = Calendar.getInstance();
        // Start bound: midnight on the 1st with milliseconds cleared, so an event starting at
        // exactly 00:00:00.000 is included.
        calendarFirstMonth.set(AnalyticsApplication.YEAR, MONTH_ID, 1, 0, 0, 0);
        calendarFirstMonth.set(Calendar.MILLISECOND, 0);
        Calendar calendarLastMonth = Calendar.getInstance();
        // End bound: 23:59:59 on the month's last day, whose number comes from monthDaysAry.
        calendarLastMonth.set(AnalyticsApplication.YEAR, MONTH_ID, AnalyticsApplication.monthDaysAry[MONTH_ID], 23, 59, 59);
        // This column order sets the cursor indices read below: 0 id, 1 title, 2 start, 3 end.
        final String[] DATA_PROJECTION = new String[] {CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, };
        // Only an event's start is tested, so an event that begins in an earlier month and runs
        // into this one is not found; deleted rows are left out and results come earliest start
        // first.
        String selection = "(( dtstart >= " + calendarFirstMonth.getTimeInMillis() + " ) AND ( dtstart <= " + calendarLastMonth.getTimeInMillis() + " ) AND ( deleted != 1 ) )";
        cursor = getActivity().getContentResolver().query(Uri.parse(Util.CONTENT_URI), DATA_PROJECTION, selection, null, "dtstart ASC");
        assert cursor != null;
        if (cursor.moveToFirst()) {
            do {
                Appointment appointment = new Appointment();
                appointment.appointment(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
                appointments.add(appointment);
                String startDate = Util.formatDate(cursor.getString(2));
                String endDate = Util.formatDate(cursor.getString(3));
                // Every event marks its start date, in Util.formatDate form, with the suffix
                // "event".
                holidayEventList.add(startDate + "event");
                // Events spanning several days also mark each following day
                int moreDays = (int)Util.generateMoreDates(startDate, endDate);
                if(moreDays > 0){
                    // The whole current content of moreEventArray is appended here, not a list
                    // built for this one event.
                    for(String dateEvent : moreEventArray){
                        holidayEventList.add(dateEvent + "event");
                    }
                }
            } while (cursor.moveToNext());
        }
        } catch(Exception e){
            // A failure part way through keeps the events already read, and the finally block
            // still publishes them.
            Util.logException(TAG, e.toString());
        } finally {
            // Handed over whole, so the events button never lists one still being filled.
            appointmentArrayList = appointments;
            if (cursor != null) cursor.close();
        }
    }
}
