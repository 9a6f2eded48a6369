/*
 * A single month page of a calendar pager, for the month at index MONTH_ID, shown in the language
 * and font chosen in settings. onCreateView builds the day grid, and each onResume reloads it
 * through eventHolidayReload and loadEventsHolidays. The load runs LoadEventAsync: its background
 * step reads the device calendar into appointmentArrayList and adds dated markers to
 * holidayEventList, then the UI step adds one row per holiday and passes the marker list to the
 * grid adapter. While the page is visible, the activity's shared events button opens a dialog
 * listing the appointments, and tapping one opens that event.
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

public class OctFragment extends Fragment {
    /**
     * Zero-based month index, as java.util.Calendar counts months. It picks the row in monthAry,
     * the holiday and extra-date tables, and the day-count table, and it is the month passed to
     * every Calendar.set call here.
     */
    protected static final int MONTH_ID = 9;
    public CeylonCalendarAdapter adapter;
    /**
     * Markers for the grid: holiday dates with their type appended, and appointment dates with
     * "event" appended. A new list replaces it on each load.
     */
    public ArrayList<String> holidayEventList;
    private LoadEventAsync loadEventAsync;
    public GregorianCalendar month, itemMonth;
    private View view;
    private LinearLayout eventDynamicLayout;
    private TextView sunTv, monTv, tueTv, wedTv, thuTv, friTv, satTv;
    private AnalyticsApplication application;
    private ArrayList<Appointment> appointmentArrayList;
    private Tracker mTracker;
    private String TAG;
    private String[] monthAry;
    private String[] monthAryEn;
    private String[] dayAry;
    private String[] holidayAry;
    private String[] holidayLng;
    private String[] closeTitleLng;
    private String[] dialogTitleLng;
    /**
     * Taken from the application-wide table in onCreateView, so clear() in eventHolidayReload
     * empties the shared list as well.
     */
    private ArrayList<String> moreEventArray;
    private int LANG_ID;
    private Typeface FONT;

    public OctFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_month, container, false);
        application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // Calendar adapter
        month = (GregorianCalendar) GregorianCalendar.getInstance();
        // The clone is taken before month is moved to day 1, so itemMonth still holds the date and
        // time of creation.
        itemMonth = (GregorianCalendar) month.clone();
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

        // Ids 0, 1 and 2 each pick their own font and month, day and holiday arrays, and the *Lng
        // arrays are indexed by the same id. The English month array is loaded for every id
        // because the tag and the analytics names use it.
        LANG_ID = AnalyticsApplication.getLanguage(getActivity());
        if(LANG_ID == 0){
            FONT = Util.fontEnglish();
            monthAry = getResources().getStringArray(R.array.month_list_en);
            dayAry = getResources().getStringArray(R.array.day_list_en);
            holidayAry = getResources().getStringArray(R.array.holiday_en);
        } else if(LANG_ID == 1){
            FONT = Util.fontSinhala(getActivity());
            monthAry = getResources().getStringArray(R.array.month_list_si);
            dayAry = getResources().getStringArray(R.array.day_list_si);
            holidayAry = getResources().getStringArray(R.array.holiday_si);
        } else if (LANG_ID == 2){
            FONT = Util.fontTamil(getActivity());
            monthAry = getResources().getStringArray(R.array.month_list_ta);
            dayAry = getResources().getStringArray(R.array.day_list_ta);
            holidayAry = getResources().getStringArray(R.array.holiday_ta);
        }
        monthAryEn = getResources().getStringArray(R.array.month_list_en);
        holidayLng = getResources().getStringArray(R.array.holiday_in_lang);
        dialogTitleLng = getResources().getStringArray(R.array.dialog_in_lang);
        closeTitleLng = getResources().getStringArray(R.array.close_in_lang);
        // The tag is the first three characters of this month's English entry plus "Frag". It
        // prefixes every logged exception.
        TAG = monthAryEn[MONTH_ID].substring(0, 3)+"Frag";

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

        // Header texts are set before the adapter is attached. The holiday rows and markers arrive
        // later, from the first onResume.
        setCalendarDay();
        calendarGridView.setAdapter(adapter);
        // Assigned last, so it is still null if a reload reaches it before this line runs, and the
        // null check in eventHolidayReload covers that case.
        moreEventArray = AnalyticsApplication.moreEventArray[MONTH_ID];
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, whether or not the page is visible, so pages next to the visible
        // one also stay loaded.
        eventHolidayReload();
        if(getUserVisibleHint()){
            MainActivity mainActivity = (MainActivity) getActivity();
            // The button is a single static view shared by every month page. Rebinding it only
            // while this page is visible makes it list this month's appointments.
            MainActivity.eventFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(AnalyticsApplication.isCanReadCalendar)
                        showEventsList();
                    else
                        Util.showPermissionMessage(getActivity());
                }
            });

            mTracker.setScreenName( monthAryEn[MONTH_ID] + " - " + AnalyticsApplication.YEAR );
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * The pager sets this hint when pages switch without resuming the fragment. Calling onResume
     * again here rebinds the shared button and records the screen view. The isResumed check keeps
     * this from running before the view exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()){
            onResume();
        }
    }

    /**
     * Fills the seven header columns. Start day 0 keeps dayAry in order, from index 0 to 6. Any
     * other value shifts by one: the first column shows dayAry[1] and the last shows dayAry[0].
     * The substring lengths differ for language 1, and each day entry must be at least that long
     * or substring throws.
     */
    private void setCalendarDay(){
        int selectedDay = AnalyticsApplication.getStartDayWeek(getActivity());
        if(selectedDay == 0){
            if(LANG_ID == 1){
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
            if(LANG_ID == 1){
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
     * Resets the page before reloading it. Changed settings only redraw the grid. A reload request
     * empties the shared extra-date list. The holiday rows are removed so the new load does not
     * add them a second time. Errors are logged, and the load still runs afterwards.
     */
    public void eventHolidayReload(){
        try {
            if(AnalyticsApplication.isSettingsUpdated(getActivity())) {
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            if(AnalyticsApplication.isReloadNow(getActivity())) {
                if(moreEventArray != null) {
                    moreEventArray.clear();
                }
            }

            if(eventDynamicLayout != null){
                eventDynamicLayout.removeAllViews();
                eventDynamicLayout = null;
            }
        } catch (Exception e) {
            Util.logException(TAG + " EntHolReld", e.toString());
        }
        loadEventsHolidays();
    }

    protected void loadEventsHolidays(){
        // Looked up again each time because the reload above set the field to null.
        eventDynamicLayout = (LinearLayout) view.findViewById(R.id.dynamicLinearLayout);
        // A load still running from an earlier resume is cancelled, so it lists no holidays twice.
        if (loadEventAsync != null) loadEventAsync.cancel(false);
        loadEventAsync = new LoadEventAsync();
        loadEventAsync.execute();
    }

    /**
     * Work is split by thread: the calendar is queried in the background, while views and the
     * adapter are touched only in onPreExecute and onPostExecute on the UI thread.
     */
    private class LoadEventAsync extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This starts a new list on the UI thread before the background step adds appointment
            // markers to it.
            holidayEventList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Without calendar permission no query runs, so the grid shows holidays only and
            // appointmentArrayList is not replaced.
            if(AnalyticsApplication.isCanReadCalendar){
                loadAppointments();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Holidays come from the application-wide table for this month, not from the device
            // calendar.
            ArrayList<Holiday> holidayArray = AnalyticsApplication.holidayArray[MONTH_ID];
            try {
                // Each holiday gets its own row. A bad date skips only that holiday. Any other
                // exception ends the loop early, and setItems below is then skipped, so the grid
                // keeps its old markers.
                for (Holiday holiday : holidayArray) {
                    try {
                        View holidayView = View.inflate(getActivity(), R.layout.holiday_item, null);
                        TextView day_tv = (TextView)holidayView.findViewById(R.id.dayTv);
                        TextView name_tv = (TextView)holidayView.findViewById(R.id.holidayNameTv);
                        TextView date_tv = (TextView)holidayView.findViewById(R.id.holidayDateTv);

                        name_tv.setTypeface(FONT);
                        date_tv.setTypeface(FONT);

                        // Dates have the form yyyy-MM-dd. The third dash-separated field, the day
                        // of the month as written with its leading zero, becomes the large number
                        // on the row.
                        String[] separatedTime = holiday.getHolidayDate().split("-");
                        Calendar gregorianCalendar = new GregorianCalendar();
                        String eventHoliday = holiday.getHolidayDate();
                        String holidayType = holiday.getHolidayType();

                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        Date eventDate = df.parse(eventHoliday);
                        gregorianCalendar.setTime(eventDate);

                        day_tv.setText(separatedTime[2]);
                        name_tv.setText(holidayAry[holiday.getHolidayId()]);
                        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1
                        // gives indexes 0 to 6 into dayAry. For example, a Sunday gives index 0
                        // and a Saturday gives 6, whatever start day the header uses.
                        date_tv.setText(dayAry[gregorianCalendar.get(Calendar.DAY_OF_WEEK)-1]);

                        eventDynamicLayout.addView(holidayView);
                        // The holiday type is appended directly to the date, in the same way
                        // appointments append "event", so the adapter can tell marker kinds apart
                        // for each date.
                        holidayEventList.add(eventHoliday + holidayType);
                    } catch (ParseException pe) {
                        Util.logException(TAG + " LoadEvt", pe.toString());
                    }
                }
                // The list now holds both the appointment markers from the background step and the
                // holiday markers, and the grid is redrawn once.
                adapter.setItems(holidayEventList);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                Util.logException(TAG + " LoadEvtPst", e.toString());
            }
        }
    }

    private void showEventsList() {
        // Stays null until a load with permission has finished, and until then a tap does nothing.
        // An empty result shows a short toast instead of a dialog.
        if (appointmentArrayList != null) {
            if(appointmentArrayList.size() > 0) {
                Util.eventAnalytics(mTracker, "Events", "List in " + monthAryEn[MONTH_ID]);
                showAppointments(appointmentArrayList);
            } else {
                Toast.makeText(getActivity(), "No Events!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showAppointments(ArrayList<Appointment> appointmentArrayList) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        // Languages 1 and 2 need a custom title view to apply their font. The default title uses
        // plain English text with the English month name and the count.
        if(LANG_ID == 1){
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            title_tv.setText(monthAry[MONTH_ID] +" "+ dialogTitleLng[LANG_ID]+" ^" + appointmentArrayList.size() + "&");
            builderSingle.setCustomTitle(title_tv);
        } else if(LANG_ID == 2){
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            title_tv.setText(monthAry[MONTH_ID] +" "+ dialogTitleLng[LANG_ID]+" (" + appointmentArrayList.size() + ")");
            builderSingle.setCustomTitle(title_tv);
        } else {
            builderSingle.setTitle("Events in " + monthAryEn[MONTH_ID] +" - ("+ appointmentArrayList.size() + ")");
        }

        final AppointmentAdapter appointmentAdapter = new AppointmentAdapter(getActivity().getApplicationContext(), R.layout.appointment_item, appointmentArrayList);
        builderSingle.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Tapping a row logs an analytics event and opens that appointment, using its id, start
        // and end.
        builderSingle.setAdapter(appointmentAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.eventAnalytics(mTracker, "Events", "Show in " + monthAryEn[MONTH_ID]);
                Appointment appointment = appointmentAdapter.getItem(which);
                Util.viewCalendarEvent(getActivity(), appointment.getId(), appointment.getStartDate(), appointment.getEndDate());
            }
        });

        AlertDialog alert = builderSingle.create();
        alert.show();

        // The dialog's buttons are available only after show(), so the close label and font are
        // set here. Removing the transformation method stops the button from rewriting the
        // translated label in capitals.
        if (LANG_ID == 1 || LANG_ID == 2) {
            Button buttonNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            buttonNegative.setTypeface(FONT);
            buttonNegative.setText(closeTitleLng[LANG_ID]);
            buttonNegative.setTextSize(18F);
            buttonNegative.setTransformationMethod(null);
        }
    }

    /**
     * Runs on the background thread. It builds a fresh list rather than changing the one the
     * dialog may be showing.
     */
    private void loadAppointments(){
        ArrayList<Appointment> appointments = new ArrayList<>();
        Cursor cursor = null;
        try {

            Calendar oCal1 = Calendar.getInstance();
            // The range starts at midnight on day 1 and ends at 23:59:59 on the month's last day,
            // taken from the day-count table. Only the event start is tested against it, so an
            // event that began in an earlier month is not listed.
            oCal1.set(AnalyticsApplication.YEAR, MONTH_ID, 1, 00, 00, 00);
            oCal1.set(Calendar.MILLISECOND, 0);

            Calendar oCal2 = Calendar.getInstance();
            oCal2.set(AnalyticsApplication.YEAR, MONTH_ID, AnalyticsApplication.monthDaysAry[MONTH_ID], 23, 59, 59);

            // Rows marked deleted are left out, and rows come back in order of start time.
            String selection = "(( dtstart >= " + oCal1.getTimeInMillis() + " ) AND ( dtstart <= " + oCal2.getTimeInMillis() + " ) AND ( deleted != 1 ) )";
            // The column order here fixes the cursor indexes below: 0 is id, 1 is title, 2 is
            // start and 3 is end.
            String[] projection = new String[] { CalendarContract.Events._ID, CalendarContract.Events.TITLE,
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND };
            cursor = getActivity().getContentResolver().query(Uri.parse(Util.CONTENT_URI), projection, selection, null, "dtstart ASC");
            assert cursor != null;
            if (cursor.moveToFirst()) {
                do {
                    final Appointment appointment = new Appointment();
                    appointment.appointment(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));

                    appointments.add(appointment);

                    String startDate = Util.formatDate(cursor.getString(2));
                    String endDate = Util.formatDate(cursor.getString(3));
                    
                    // This marker is added from the background thread. The list is handed to the
                    // adapter only in onPostExecute.
                    holidayEventList.add(startDate+"event");
                    // When the formatted start and end give a positive count, every entry now in
                    // the shared extra-date list is marked as an event day.
                    int moreDays = (int) Util.generateMoreDates(startDate, endDate);
                    if (moreDays > 0) {
                        for (String dateEvent : moreEventArray) {
                            holidayEventList.add(dateEvent+"event");
                        }
                    }
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure partway through keeps the appointments read so far, and the finally block
            // still publishes them.
            Util.logException(TAG, e.toString());
        } finally {
            // Handed over whole, so the events button never lists one still being filled.
            appointmentArrayList = appointments;
            if (cursor != null) cursor.close();
        }
    }

}
