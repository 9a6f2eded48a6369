/*
 * Shows one month of a calendar, the month at zero-based index MONTH_ID of
 * AnalyticsApplication.YEAR, as a day grid, a list of holiday rows and a dialog of device calendar
 * events. onCreateView picks a font and string arrays by language, sets the weekday header and
 * attaches the grid adapter. Every onResume goes through eventHolidayReload to loadEventsHolidays,
 * whose LoadEventAsync reads the month's calendar events in the background, then adds holiday rows
 * and gives the combined date-marker list to the adapter. The page the user sees also takes the
 * shared MainActivity.eventFab for showing the event dialog, and sends a screen view to the
 * tracker.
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

public class SepFragment extends Fragment {

    /**
     * month is moved to day 1 of the displayed month. itemMonth is a clone taken before that move,
     * so it keeps the current date and time.
     */
    public GregorianCalendar month, itemMonth; // calendar instances.
    public CeylonCalendarAdapter adapter;// adapter instance
    public ArrayList<String> holidayEventList;
    private LoadEventAsync loadEventAsync;
    /**
     * Zero-based Calendar month index. It also indexes the month-name arrays, monthDaysAry,
     * moreEventArray and holidayArray, so 8 selects the ninth entry of each.
     */
    protected static final int MONTH_ID = 8;
    private View view;
    private TextView sunTv, monTv, tueTv, wedTv, thuTv, friTv, satTv;// calendar day title text views
    private LinearLayout eventDynamicLayout;// dynamic events container
    private ArrayList<Appointment> appointmentArrayList;//calendar event array
    private String monthAry[], dayAry[], holidayAry[], monthAryEn[];// language based arrays
    private String holidayLng[], dialogTitleLng[], closeTitleLng[];// language based strings
    private ArrayList<String> moreEventArray;// multi days event array
    /**
     * 0, 1 or 2 selects the English, Sinhala or Tamil font and arrays. It also indexes holidayLng,
     * dialogTitleLng and closeTitleLng directly.
     */
    private int LANG_ID;//current language id
    private String TAG;// log tag
    private Tracker mTracker;//analytics tracker
    private AnalyticsApplication application;//analytics class
    private Typeface FONT;//current font


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because loadEventsHolidays looks up the holiday container in it again on
        // each reload.
        view = inflater.inflate(R.layout.fragment_month, container, false);
        /*************** analytics tracker *****************/
        application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        /*************** analytics tracker *****************/

        month = (GregorianCalendar) GregorianCalendar.getInstance();
        // The clone must come before the set call below, otherwise itemMonth would also point at
        // day 1 of the displayed month.
        itemMonth = (GregorianCalendar) month.clone();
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
        // Any other id leaves FONT, monthAry, dayAry and holidayAry null.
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
        // English month names are loaded in every language because the log tag, analytics labels
        // and English dialog title use them.
        monthAryEn = getResources().getStringArray(R.array.month_list_en);
        holidayLng = getResources().getStringArray(R.array.holiday_in_lang);
        dialogTitleLng = getResources().getStringArray(R.array.dialog_in_lang);
        closeTitleLng = getResources().getStringArray(R.array.close_in_lang);

        // Built from the first three letters of the English month name. An entry "September" would
        // give "SepFrag".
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

        // Must run after the language block because it cuts the names in dayAry.
        setCalendarDay();

        calendarGridView.setAdapter(adapter);

        // Refers to the application's shared per-month list; no copy is made here.
        // eventHolidayReload clears it and loadAppointments reads it, so changes are visible to
        // both.
        moreEventArray = AnalyticsApplication.moreEventArray[MONTH_ID];

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, visible or not, so each page refreshes its markers and holiday
        // rows.
        eventHolidayReload();
        // Only the page the user sees rebinds the shared floating button and logs a screen view.
        // Otherwise a resumed neighbour page would take the button over.
        if (getUserVisibleHint()) {
            MainActivity.eventFab.setOnClickListener(new View.OnClickListener() {
                /********* show & hide calendar events here  **********/
                @Override
                public void onClick(View view) {
                    // The permission flag is read when the button is clicked, not when the
                    // listener is set.
                    if (AnalyticsApplication.isCanReadCalendar) {
                        showEventsList();
                    } else {
                        Util.showPermissionMessage(getActivity());
                    }
                }
            });
            // The screen name has the form "<English month> - <year>".
            mTracker.setScreenName(monthAryEn[MONTH_ID] + " - " + AnalyticsApplication.YEAR);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the fragment is resumed, when its views and tracker may not
        // exist yet. Once it is resumed, becoming visible re-runs onResume so the button and
        // screen view switch to this page.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    /* Set language based day header */
    private void setCalendarDay() {
        // A value of 0 puts dayAry[0] in the first column. Any other value shifts every column by
        // one, so the first column shows dayAry[1] and the last shows dayAry[0]; the sun to sat
        // view names are only column positions.
        int selectedDay = AnalyticsApplication.getStartDayWeek(getActivity());
        if (selectedDay == 0) {
            // Sinhala names are cut to lengths between 3 and 6 characters that differ per day. The
            // other languages are cut to 3 characters.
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
                // Each day keeps the same cut length as in the Sunday-first branch. For example,
                // dayAry[1] is still cut to 4 characters, now in the first column.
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

    /********** event & holiday reload method   ***********/
    public void eventHolidayReload() {
        try {
            // After a settings change the grid is redrawn with its current items; new markers come
            // from the load started at the end of this method.
            if (AnalyticsApplication.isSettingsUpdated(getActivity()))
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            // moreEventArray is null only before onCreateView has run.
            if (AnalyticsApplication.isReloadNow(getActivity()))
                if (moreEventArray != null)
                    moreEventArray.clear(); // clear more than one days events list

            // Removes the holiday rows of the last load so the next onPostExecute does not append
            // them a second time. The field is set null here and found again in
            // loadEventsHolidays.
            if (eventDynamicLayout!=null){
                eventDynamicLayout.removeAllViews();// event child views cleared
                eventDynamicLayout=null;
            }
        } catch (Exception e) {
            // An exception is only logged; the reload on the next line still runs.
            Util.logException(TAG + " EntHolReld", e.toString());
        }
        loadEventsHolidays(); // holidays & events will be load from here
    }

    /********** event & holiday loading process ***********/
    protected void loadEventsHolidays() {
        // Looked up again because eventHolidayReload sets the field to null.
        eventDynamicLayout = (LinearLayout) view.findViewById(R.id.dynamicLinearLayout);
        // A load still running from an earlier resume is cancelled, so it lists no holidays twice.
        if (loadEventAsync != null) loadEventAsync.cancel(false);
        loadEventAsync = new LoadEventAsync();
        loadEventAsync.execute();
    }

    /* Show current month events dialog list */
    private void showEventsList() {
        // Stays null until a first loadAppointments finishes, and that only runs with calendar
        // permission. Until then a click does nothing.
        if (appointmentArrayList != null) {
            if (appointmentArrayList.size() > 0) {
                Util.eventAnalytics(mTracker, "Events", "List in " + monthAryEn[MONTH_ID]);
                showAppointments(appointmentArrayList);
            } else {
                Toast.makeText(getActivity(), "No Events!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /***********  list view with calendar events  *************/
    private void showAppointments(final ArrayList<Appointment> appointmentArrayList) {
        //get builder
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        // The Sinhala title wraps the event count in "^" and "&" as written. The Tamil title uses
        // parentheses, and any other language gets a fixed English title.
        if (LANG_ID == 1) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            title_tv.setText(monthAry[MONTH_ID] + " " + dialogTitleLng[LANG_ID] + " ^" + appointmentArrayList.size() + "&");

            builderSingle.setCustomTitle(title_tv);
        } else if (LANG_ID == 2) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            title_tv.setText(monthAry[MONTH_ID] + " " + dialogTitleLng[LANG_ID] + " (" + appointmentArrayList.size() + ")");

            builderSingle.setCustomTitle(title_tv);

        } else
            builderSingle.setTitle("Events in " + monthAryEn[MONTH_ID] + " - (" + appointmentArrayList.size() + ")");

        // Gets the application context rather than the activity as its context.
        final AppointmentAdapter appointmentAdapter = new AppointmentAdapter(getActivity().getApplicationContext(), R.layout.appointment_item, appointmentArrayList);
        //dialogBox negative button
        builderSingle.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        //dialogBox listItem click event
        builderSingle.setAdapter(appointmentAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.eventAnalytics(mTracker, "Events", "Show in " + monthAryEn[MONTH_ID]);
                Appointment appointment = appointmentAdapter.getItem(which);
                Util.viewCalendarEvent(getActivity(), appointment.getId(), appointment.getStartDate(), appointment.getEndDate());
            }
        });

        // The dialog is shown before the Close button is styled, because AlertDialog.getButton
        // returns the button only after the dialog is created.
        AlertDialog alert = builderSingle.create();
        alert.show();

        if (LANG_ID == 1 || LANG_ID == 2) {
            final Button buttonNegative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            buttonNegative.setTypeface(FONT);
            buttonNegative.setText(closeTitleLng[LANG_ID]);
            buttonNegative.setTextSize(18);
            // Removing the transformation method stops the button's all-caps style from changing
            // the localized Close text.
            buttonNegative.setTransformationMethod(null);
        }
    }

    /********** Load current month all calender event  ************/
    private void loadAppointments() {
        ArrayList<Appointment> appointments = new ArrayList<>();
        Cursor cursor = null;
        try {
            Calendar beginTime = Calendar.getInstance();
            // The range starts at 00:00:00.000 on day 1 of the month.
            beginTime.set(AnalyticsApplication.YEAR, MONTH_ID, 1, 0, 0, 0);
            beginTime.set(Calendar.MILLISECOND, 0);
            Calendar endTime = Calendar.getInstance();
            // The range ends at 23:59:59 on the month's last day, taken from monthDaysAry.
            endTime.set(AnalyticsApplication.YEAR, MONTH_ID, AnalyticsApplication.monthDaysAry[MONTH_ID], 23, 59, 59);

            // Both bounds are inclusive on dtstart only, and rows flagged deleted are dropped. An
            // event that starts in the month before and runs into this one is not matched.
            String select = "((" + " dtstart" + " >= " + beginTime.getTimeInMillis() + " ) AND ( " + "dtstart" + " <= " + endTime.getTimeInMillis() + " ) AND ( deleted != 1 ) )";
            String projection[] = new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND};

            ContentResolver cr = getActivity().getContentResolver();
            // Ascending start order keeps the dialog list and the added markers in date order.
            cursor = cr.query(Uri.parse(Util.CONTENT_URI), projection, select, null, "dtstart ASC");

            assert cursor != null;
            // An empty result skips the loop, and the finally block still publishes an empty list,
            // so the button shows "No Events!".
            if (cursor.moveToFirst()) {
                do {
                    Appointment appointment = new Appointment();
                    // Columns are read by projection position: 0 id, 1 title, 2 dtstart, 3 dtend.
                    appointment.appointment(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
                    appointments.add(appointment);

                    /******************* calendar event detect   *******************/
                    String startDate = Util.formatDate(cursor.getString(2));
                    String endDate = Util.formatDate(cursor.getString(3));

                    // Event markers have the form date + "event", while holiday markers are the
                    // date + the holiday type.
                    holidayEventList.add(startDate + "event");
                    // When the day difference is above zero, each date now in moreEventArray is
                    // added with the "event" suffix as well.
                    int numOfDays = (int) Util.generateMoreDates(startDate, endDate);// difference days
                    if (numOfDays > 0) {
                        for (String moreEvent : moreEventArray)
                            holidayEventList.add(moreEvent + "event");
                    }
                    /****************** calendar event detect ******************/
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // On failure, appointments already read are kept and published by the finally block.
            Util.logException(TAG, e.toString());
        } finally {
            // Handed over whole, so the events button never lists one still being filled.
            appointmentArrayList = appointments;
            if (cursor != null) cursor.close();
        }
    }

    /**
     * onPreExecute starts holidayEventList anew on the UI thread, doInBackground appends calendar
     * events, then onPostExecute appends holidays and hands the list to the adapter, so events
     * always come before holidays in it.
     */
    private class LoadEventAsync extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background step, so markers from any earlier load
            // are dropped.
            holidayEventList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Without permission no events are read, and the list ends up with holiday markers
            // only.
            if (AnalyticsApplication.isCanReadCalendar)
                loadAppointments(); // get current month events
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Holidays come from the application's per-month array. A null entry throws in the
            // loop and is caught by the outer catch.
            ArrayList<Holiday> holidayList = AnalyticsApplication.holidayArray[MONTH_ID];
            try {
                for (Holiday holiday : holidayList) {
                    try {
                        // Each row is inflated without a parent and appended to eventDynamicLayout
                        // below.
                        View convertView = View.inflate(getActivity(), R.layout.holiday_item, null);

                        TextView day_tv = (TextView) convertView.findViewById(R.id.dayTv);
                        TextView name_tv = (TextView) convertView.findViewById(R.id.holidayNameTv);
                        TextView date_tv = (TextView) convertView.findViewById(R.id.holidayDateTv);

                        name_tv.setTypeface(FONT);
                        date_tv.setTypeface(FONT);

                        // For a value of the form yyyy-MM-dd, index 2 is the day of the month and
                        // is shown with any leading zero.
                        String[] separatedTime = holiday.getHolidayDate().split("-");

                        GregorianCalendar pmonth = new GregorianCalendar();

                        String eventHoliday = holiday.getHolidayDate();
                        String type = holiday.getHolidayType();
                        Date parsedDated = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(eventHoliday);
                        pmonth.setTime(parsedDated);

                        day_tv.setText(separatedTime[2]);
                        name_tv.setText(holidayAry[holiday.getHolidayId()]);
                        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Subtracting 1
                        // gives the dayAry index, with Sunday at 0.
                        date_tv.setText(dayAry[pmonth.get(Calendar.DAY_OF_WEEK) - 1]);
                        eventDynamicLayout.addView(convertView);
                        holidayEventList.add(eventHoliday + type);
                    } catch (ParseException e) {
                        Util.logException(TAG + " LoadEvt", e.toString());
                    }
                }
                // The adapter gets the finished list with event markers first and holiday markers
                // after.
                adapter.setItems(holidayEventList);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                // A failure here leaves the adapter holding its earlier items.
                Util.logException(TAG + " LoadEvtPst", e.toString());
            }
        }
    }
}
