/*
 * Shows one month of AnalyticsApplication.YEAR as a calendar grid, a list of that month's holidays
 * beneath it, and a dialog of the device's calendar events for the month. onCreateView picks the
 * font and string arrays by language id and builds the grid adapter. Each onResume calls
 * eventHolidayReload, which clears earlier holiday rows and starts LoadEventAsync. That task reads
 * calendar events on a worker thread into holidayEventList and appointmentArrayList, then on the
 * UI thread adds the holiday rows and hands the combined date-tag list to the adapter. The events
 * button set up in onResume reads appointmentArrayList, so it can list events only after a load
 * has finished.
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

public class NovFragment extends Fragment {

    /**
     * Zero-based month index as Calendar uses it, so 10 selects November; it also indexes the
     * per-month arrays monthAry, monthAryEn, holidayArray, moreEventArray and monthDaysAry.
     */
    protected static final int MONTH_ID = 10;

    public CeylonCalendarAdapter adapter;
    /**
     * month is moved to day 1 of MONTH_ID and given to the adapter; itemMonth is cloned before
     * that move, so it keeps the date it was created with.
     */
    public GregorianCalendar month, itemMonth;
    /**
     * Date tags for the grid: each entry is a date string followed by "event" for calendar events,
     * or by the holiday type for holidays.
     */
    public ArrayList<String> holidayEventList;
    private LoadEventAsync loadEventAsync;
    private LinearLayout eventDynamicLayout;

    private TextView sunTv, monTv, tueTv, wedTv, thuTv, friTv, satTv;
    private Typeface FONT;
    /**
     * 0 is English, 1 Sinhala and 2 Tamil, as chosen in onCreateView; it also indexes the
     * *_in_lang arrays. Any other value leaves FONT and the localized arrays null.
     */
    private int LANG_ID;
    private String[] dayAry, holidayAry, holidayLng, dialogTitleLng, closeTitleLng, monthAry, monthAryEn;

    /**
     * Stays null until the first load finishes, and showEventsList does nothing while it is null.
     */
    private ArrayList<Appointment> appointmentArrayList;
    private String TAG;
    private View view;
    /**
     * Holds the same list object as AnalyticsApplication.moreEventArray[MONTH_ID], so clearing it
     * here clears that shared entry.
     */
    private ArrayList<String> moreEventArray;
    private Tracker mTracker;
    private AnalyticsApplication application;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_month, container, false);

        application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        month = (GregorianCalendar) GregorianCalendar.getInstance();
        // Cloned before the set below, so itemMonth keeps the date it was created with rather than
        // the first of the month.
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

        LANG_ID = AnalyticsApplication.getLanguage(getActivity());

        if(LANG_ID == 0){
            FONT = Util.fontEnglish();
            monthAry = getResources().getStringArray(R.array.month_list_en);
            dayAry = getResources().getStringArray(R.array.day_list_en);
            holidayAry = getResources().getStringArray(R.array.holiday_en);
        }else if (LANG_ID == 1){
            FONT = Util.fontSinhala(getActivity());
            monthAry = getResources().getStringArray(R.array.month_list_si);
            dayAry = getResources().getStringArray(R.array.day_list_si);
            holidayAry = getResources().getStringArray(R.array.holiday_si);
        }else if (LANG_ID == 2){
            FONT = Util.fontTamil(getActivity());
            monthAry = getResources().getStringArray(R.array.month_list_ta);
            dayAry = getResources().getStringArray(R.array.day_list_ta);
            holidayAry = getResources().getStringArray(R.array.holiday_ta);
        }

        // load values in all languages
        monthAryEn = getResources().getStringArray(R.array.month_list_en);
        // These arrays hold one entry per language and are read by LANG_ID, not swapped per
        // language like the arrays above.
        holidayLng = getResources().getStringArray(R.array.holiday_in_lang);
        dialogTitleLng = getResources().getStringArray(R.array.dialog_in_lang);
        closeTitleLng = getResources().getStringArray(R.array.close_in_lang);
        // Log prefix built from the first three letters of the English month name, so log entries
        // from each month page can be told apart.
        TAG = monthAryEn[MONTH_ID].substring(0,3)+"Frag";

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

        // Needs dayAry and the header TextViews, so it must run after both have been set above.
        setCalendarDay();

        calendarGridView.setAdapter(adapter);

        moreEventArray = AnalyticsApplication.moreEventArray[MONTH_ID];

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so changed settings or calendar edits show up when the page comes
        // back.
        eventHolidayReload();

        // Only the page marked visible to the user takes over the shared static eventFab and sends
        // a screen view; otherwise whichever page resumed last would own the button.
        if(getUserVisibleHint()){

            MainActivity mainActivity = (MainActivity) getActivity();
            MainActivity.eventFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without calendar permission the button shows the permission message instead
                    // of the list.
                    if (AnalyticsApplication.isCanReadCalendar) {
                        showEventsList();
                    } else {
                        Util.showPermissionMessage(getActivity());
                    }
                }
            });

            //GA
            mTracker.setScreenName(monthAryEn[MONTH_ID] + " - " + AnalyticsApplication.YEAR);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page can become visible after it has already resumed; calling onResume here reloads
        // its data and hands it the events button.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    /**
     * Labels the weekday header. Start day 0 puts dayAry[0] first; any other value shifts by one,
     * so dayAry[1] is first and dayAry[0] last. The TextView names keep their Sunday-to-Saturday
     * positions either way. Sinhala uses fixed prefix lengths for each day, so each day name must
     * be at least that long or substring throws.
     */
    private void setCalendarDay() {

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
            }else {
                sunTv.setText(dayAry[0].substring(0, 3));
                monTv.setText(dayAry[1].substring(0, 3));
                tueTv.setText(dayAry[2].substring(0, 3));
                wedTv.setText(dayAry[3].substring(0, 3));
                thuTv.setText(dayAry[4].substring(0, 3));
                friTv.setText(dayAry[5].substring(0, 3));
                satTv.setText(dayAry[6].substring(0, 3));
            }
        }else {
            if(LANG_ID == 1){
                sunTv.setText(dayAry[1].substring(0, 4));
                monTv.setText(dayAry[2].substring(0, 3));
                tueTv.setText(dayAry[3].substring(0, 4));
                wedTv.setText(dayAry[4].substring(0, 5));
                thuTv.setText(dayAry[5].substring(0, 6));
                friTv.setText(dayAry[6].substring(0, 5));
                satTv.setText(dayAry[0].substring(0, 4));
            }else {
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
     * Resets what the last load left behind, then always starts a new load, even if the reset
     * threw.
     */
    public void eventHolidayReload(){

        try{
            if(AnalyticsApplication.isSettingsUpdated(getActivity()) && adapter != null){
                adapter.notifyDataSetChanged();
            }

            // clear the more events list on this month
            if(AnalyticsApplication.isReloadNow(getActivity()) && moreEventArray != null){
                moreEventArray.clear();
            }

            // before load month data, clear any previous contents of that month
            if(eventDynamicLayout != null){
                // Without this, each resume would add a second set of holiday rows. The field is
                // set again in loadEventsHolidays.
                eventDynamicLayout.removeAllViews();
                eventDynamicLayout = null;
            }
        }
        catch (Exception e){
            Util.logException(TAG + " EntHolReld", e.toString());
        }
        loadEventsHolidays();
    }

    protected void loadEventsHolidays() {
        // Looked up again on each load because eventHolidayReload sets the field to null.
        eventDynamicLayout = (LinearLayout) view.findViewById(R.id.dynamicLinearLayout);
        // A load still running from an earlier resume is cancelled, so it lists no holidays twice.
        if (loadEventAsync != null) loadEventAsync.cancel(false);
        loadEventAsync = new LoadEventAsync();
        loadEventAsync.execute();
    }

    /**
     * Calendar rows are read in doInBackground off the UI thread; holiday views are inflated and
     * the adapter is updated in onPostExecute on the UI thread.
     */
    private class LoadEventAsync extends AsyncTask<Void, Integer, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Started anew on the UI thread before the worker fills it, so appointment dates come first
            // and holidays are appended after them in onPostExecute.
            holidayEventList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Void... params) {

            // Without calendar permission only holidays are tagged and appointmentArrayList stays
            // as it was.
            if(AnalyticsApplication.isCanReadCalendar) {
                loadAppointments();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Holidays for this month come from the AnalyticsApplication table, not from the
            // device calendar.
            ArrayList<Holiday> list = AnalyticsApplication.holidayArray[MONTH_ID];

            try{
                for (Holiday item : list) {
                    // A per-holiday try, so one bad date only skips that holiday row.
                    try {
                        View holidayView = View.inflate(getActivity(), R.layout.holiday_item, null);

                        TextView day_tv = (TextView) holidayView.findViewById(R.id.dayTv);
                        TextView name_tv = (TextView) holidayView.findViewById(R.id.holidayNameTv);
                        TextView date_tv = (TextView) holidayView.findViewById(R.id.holidayDateTv);

                        name_tv.setTypeface(FONT);
                        date_tv.setTypeface(FONT);

                        // single date
                        String[] separatedTime = item.getHolidayDate().split("-");

                        Calendar gregorianCalendar = new GregorianCalendar();
                        String eventHoliday = item.getHolidayDate();
                        String holidayType = item.getHolidayType();
                        Date formatEventDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(eventHoliday);
                        gregorianCalendar.setTime(formatEventDate);

                        day_tv.setText(separatedTime[2]);
                        name_tv.setText(holidayAry[item.getHolidayId()]);
                        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1
                        // gives the Sunday-first dayAry index; a Wednesday gives 4, which reads
                        // dayAry[3].
                        date_tv.setText(dayAry[(gregorianCalendar.get(Calendar.DAY_OF_WEEK)) - 1]);

                        eventDynamicLayout.addView(holidayView);

                        // The holiday type is appended straight to the date, with no separator, to
                        // form the grid tag.
                        holidayEventList.add(eventHoliday + holidayType);

                    } catch (ParseException e) {
                        Util.logException(TAG + " LoadEvt", e.toString());
                    }
                }

                // The adapter gets the list only after the appointment tags from doInBackground
                // and the holiday tags from above are both in it.
                adapter.setItems(holidayEventList);
                adapter.notifyDataSetChanged();

            } catch (Exception e) {
                Util.logException(TAG + " LoadEvtPst", e.toString());
            }
        }
    }

    private void showEventsList(){

        // Null means no load has finished yet, so tapping does nothing; an empty list shows a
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

    private void showAppointments(final ArrayList<Appointment> appointmentArrayList) {

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        // The Sinhala title wraps the count in ^ and &, Tamil uses parentheses, and English falls
        // back to the plain built-in title.
        if(LANG_ID == 1){
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            title_tv.setText(monthAry[MONTH_ID] + " " + dialogTitleLng[LANG_ID] + " ^"+ appointmentArrayList.size() + "&");
            builderSingle.setCustomTitle(title_tv);
        }else if(LANG_ID == 2){
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            title_tv.setText(monthAry[MONTH_ID] + " " + dialogTitleLng[LANG_ID] + " ("+ appointmentArrayList.size() + ")");
            builderSingle.setCustomTitle(title_tv);
        }else{
            builderSingle.setTitle("Events in " + monthAryEn[MONTH_ID] + " - (" + appointmentArrayList.size() + ")");
        }

        final AppointmentAdapter appointmentAdapter = new AppointmentAdapter(getActivity().getApplicationContext(), R.layout.appointment_item, appointmentArrayList);

        builderSingle.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Tapping a row opens that event through Util.viewCalendarEvent, using its id and its
        // start and end values.
        builderSingle.setAdapter(appointmentAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.eventAnalytics(mTracker, "Events", "Show in " + monthAryEn[MONTH_ID]);
                Appointment item = appointmentAdapter.getItem(which);
                Util.viewCalendarEvent(getActivity(), item.getId(), item.getStartDate(),item.getEndDate());
            }
        });

        AlertDialog alert = builderSingle.create();
        alert.show();

        // getButton only returns the button after show, so this restyling has to come after
        // alert.show().
        if(LANG_ID == 1 || LANG_ID == 2){
            Button buttonNegative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            buttonNegative.setTypeface(FONT);
            buttonNegative.setText(closeTitleLng[LANG_ID]);
            buttonNegative.setTextSize(18);
            // Removes the button's default text transform so the localized label is shown exactly
            // as given.
            buttonNegative.setTransformationMethod(null);
        }
    }

    /**
     * Runs on the worker thread and appends to the holidayEventList that onPreExecute created.
     */
    private void loadAppointments() {
        ArrayList<Appointment> appointments = new ArrayList<>();
        Cursor cursor = null;
        try {

            Calendar startTime = Calendar.getInstance();
            // The range starts at midnight on day 1 with milliseconds zeroed and ends at 23:59:59
            // on the last day taken from monthDaysAry.
            startTime.set(AnalyticsApplication.YEAR, MONTH_ID, 1, 0, 0, 0);
            startTime.set(Calendar.MILLISECOND, 0);
            Calendar endTime = Calendar.getInstance();
            endTime.set(AnalyticsApplication.YEAR, MONTH_ID, AnalyticsApplication.monthDaysAry[MONTH_ID], 23, 59, 59);

            // Matches only events whose start falls inside the month and that are not marked
            // deleted; an event that starts in an earlier month is left out even if it runs into
            // this one.
            String selection = "(( " + CalendarContract.Events.DTSTART + " >= " + startTime.getTimeInMillis() + " ) AND ( " + CalendarContract.Events.DTSTART + " <= " + endTime.getTimeInMillis() + " ) AND ( " + CalendarContract.Events.DELETED + " != 1 ) )";
            String[] projection = new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND};
            // Columns come back in projection order (id, title, start, end), and the cursor reads
            // them by those indexes. Sorting by start ascending keeps the list and the tags in
            // start order.
            cursor = getActivity().getContentResolver().query(Uri.parse(Util.CONTENT_URI), projection, selection, null, "dtstart ASC");
            assert cursor != null;
            if (cursor.moveToFirst()) {
                do {
                    Appointment appointment = new Appointment();
                    appointment.appointment(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
                    appointments.add(appointment);

                    // dynamically show event icon on calendar dates

                    //single date
                    String startDate = Util.formatDate(cursor.getString(2));
                    String endDate = Util.formatDate(cursor.getString(3));
                    holidayEventList.add(startDate + "event");

                    // multiple dates
                    int moreDays = (int) Util.generateMoreDates(startDate, endDate);
                    if (moreDays > 0) {
                        for(String dateEvent : moreEventArray){
                            holidayEventList.add(dateEvent + "event");
                        }
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Util.logException(TAG, e.toString());
        } finally {
            // Handed over whole, so the events button never lists one still being filled.
            appointmentArrayList = appointments;
            if (cursor != null) cursor.close();
        }
    }
}
