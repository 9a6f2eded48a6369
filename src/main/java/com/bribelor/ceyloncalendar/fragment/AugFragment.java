/*
 * Shows one month of the calendar as a day grid from CeylonCalendarAdapter, with that month's
 * holidays listed under it, and localizes labels and fonts by LANG_ID (0, 1 or 2, matching the en,
 * si and ta resource arrays). onCreateView builds the views and fixes the month. Each resume calls
 * eventHolidayReload, which clears the old holiday views and starts LoadEventAsync. That task
 * reads the month's calendar instances into appointmentArrayList and day keys into
 * holidayEventList, then adds holiday rows and keys and hands the list to the adapter. The shared
 * floating button opens a dialog of the loaded appointments and opens the one picked in the
 * calendar.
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

public class AugFragment extends Fragment
{
    /**
     * month is moved to the 1st of the shown month before the adapter gets it; itemMonth is cloned
     * first, so it keeps the current date and time.
     */
    public GregorianCalendar month, itemMonth;
    public CeylonCalendarAdapter adapter;
    public ArrayList<String> holidayEventList;
    private LoadEventAsync loadEventAsync;
    /**
     * Zero-based month index as java.util.Calendar counts months, so 7 is August; it also indexes
     * the per-month static arrays in AnalyticsApplication.
     */
    protected static final int MONTH_ID = 7;
    private ArrayList<Appointment> appointmentArrayList;
    private LinearLayout eventDynamicLayout;
    private View view;
    private String[] monthAry;
    private String[] monthAryEn;
    private String[] dayAry;
    private String[] holidayAry;
    /**
     * Same list object as AnalyticsApplication.moreEventArray[MONTH_ID], so clearing or reading it
     * here acts on that shared entry.
     */
    private ArrayList<String> moreEventArray;
    private String[] holidayLng;
    private String[] dialogTitleLng;
    private String[] closeTitleLng;
    /**
     * Chooses the font and string arrays, and indexes holidayLng, dialogTitleLng and closeTitleLng
     * directly.
     */
    private int LANG_ID;
    private Typeface FONT;
    private TextView sunTv, monTv, tueTv, wedTv, thuTv, friTv, satTv;
    private Tracker mTracker;
    private AnalyticsApplication application;
    private String TAG;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.view = inflater.inflate(R.layout.fragment_month, container, false);

        application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        month = (GregorianCalendar) GregorianCalendar.getInstance();
        // Cloned before month is changed below, so the two calendars are independent objects.
        itemMonth = (GregorianCalendar) month.clone();
        month.set(AnalyticsApplication.YEAR, 7, 1);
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

        if (LANG_ID == 0)
        {
            FONT = Util.fontEnglish();
            monthAry = getResources().getStringArray(R.array.month_list_en);
            dayAry = getResources().getStringArray(R.array.day_list_en);
            holidayAry = getResources().getStringArray(R.array.holiday_en);
        }
        else if (LANG_ID == 1)
        {
            FONT = Util.fontSinhala(getActivity());
            monthAry = getResources().getStringArray(R.array.month_list_si);
            dayAry = getResources().getStringArray(R.array.day_list_si);
            holidayAry = getResources().getStringArray(R.array.holiday_si);
        }
        else if (LANG_ID == 2)
        {
            FONT = Util.fontTamil(getActivity());
            monthAry = getResources().getStringArray(R.array.month_list_ta);
            dayAry = getResources().getStringArray(R.array.day_list_ta);
            holidayAry = getResources().getStringArray(R.array.holiday_ta);
        }

        monthAryEn = getResources().getStringArray(R.array.month_list_en);
        holidayLng = getResources().getStringArray(R.array.holiday_in_lang);
        dialogTitleLng = getResources().getStringArray(R.array.dialog_in_lang);
        closeTitleLng = getResources().getStringArray(R.array.close_in_lang);

        // Built from the first three letters of the English month name plus "Frag", and used as
        // the prefix of every logged exception here.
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
        // holidayLng is indexed by language, not month, so this is the localized heading word for
        // the holiday list.
        holiday_tv.setText(holidayLng[LANG_ID]);

        setCalendarDay();

        calendarGridView.setAdapter(adapter);

        // Must be set here, before the first onResume, because eventHolidayReload and
        // loadAppointments read it.
        moreEventArray = AnalyticsApplication.moreEventArray[MONTH_ID];

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so events and holidays are read again each time the page comes
        // back.
        eventHolidayReload();

        // Only the page whose visible hint is set takes over the static shared button and records
        // a screen view, so the button opens this month's events.
        if (getUserVisibleHint())
        {

            MainActivity.eventFab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Without calendar permission nothing is listed; the user gets the permission
                    // message instead.
                    if (AnalyticsApplication.isCanReadCalendar)
                    {
                        showEventsList();
                    }
                    else
                    {
                        Util.showPermissionMessage(getActivity());
                    }
                }
            });

            // Screen name is the English month name, " - " and the year, for example "<month> -
            // <YEAR>".
            mTracker.setScreenName(monthAryEn[MONTH_ID] + " - " + AnalyticsApplication.YEAR);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Make sure that we are currently visible
        if (isVisibleToUser && isResumed())
        {
            // Called when the page becomes visible while already resumed, so the button is rebound
            // to this month; this also reloads events and holidays a second time.
            onResume();
        }
    }

    private void setCalendarDay()
    {
        // 0 puts dayAry[0] (Sunday, the index DAY_OF_WEEK - 1 gives) in the first column; any
        // other value shifts every name one column left, so the last column shows dayAry[0].
        int selectedDay = AnalyticsApplication.getStartDayWeek(getActivity());

        if (selectedDay == 0)
        {
            // Sinhala names are cut to per-day lengths from 3 to 6 characters, the others to 3;
            // each name must be at least that long or substring throws.
            if (LANG_ID == 1)
            {
                sunTv.setText(dayAry[0].substring(0, 4));
                monTv.setText(dayAry[1].substring(0, 4));
                tueTv.setText(dayAry[2].substring(0, 3));
                wedTv.setText(dayAry[3].substring(0, 4));
                thuTv.setText(dayAry[4].substring(0, 5));
                friTv.setText(dayAry[5].substring(0, 6));
                satTv.setText(dayAry[6].substring(0, 5));
            }
            else
            {
                sunTv.setText(dayAry[0].substring(0, 3));
                monTv.setText(dayAry[1].substring(0, 3));
                tueTv.setText(dayAry[2].substring(0, 3));
                wedTv.setText(dayAry[3].substring(0, 3));
                thuTv.setText(dayAry[4].substring(0, 3));
                friTv.setText(dayAry[5].substring(0, 3));
                satTv.setText(dayAry[6].substring(0, 3));
            }
        }
        else
        {
            if (LANG_ID == 1)
            {
                // The field names stay Sun to Sat even when the header starts on Monday, so sunTv
                // then shows dayAry[1].
                sunTv.setText(dayAry[1].substring(0, 4));
                monTv.setText(dayAry[2].substring(0, 3));
                tueTv.setText(dayAry[3].substring(0, 4));
                wedTv.setText(dayAry[4].substring(0, 5));
                thuTv.setText(dayAry[5].substring(0, 6));
                friTv.setText(dayAry[6].substring(0, 5));
                satTv.setText(dayAry[0].substring(0, 4));
            }
            else
            {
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

    public void eventHolidayReload()
    {
        try
        {
            // A settings change only redraws the grid from the items it already holds; fresh items
            // come from the load started at the end.
            if (AnalyticsApplication.isSettingsUpdated(getActivity()))
            {
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            if (AnalyticsApplication.isReloadNow(getActivity()))
            {
                // Empties the shared per-month list of extra event days, so the next load does not
                // key old dates again.
                if (moreEventArray != null)
                {
                    moreEventArray.clear();
                }
            }

            if (eventDynamicLayout != null)
            {
                // Old holiday rows are dropped here; without it the new load would append a second
                // copy beneath them.
                eventDynamicLayout.removeAllViews();
                eventDynamicLayout = null;
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and the reload still goes ahead.
            Util.logException(TAG + " EntHolReld", e.toString());
        }

        loadEventsHolidays();
    }

    protected void loadEventsHolidays()
    {
        // Found again because eventHolidayReload nulls it; view must already exist, so this can
        // only run after onCreateView.
        eventDynamicLayout = (LinearLayout) view.findViewById(R.id.dynamicLinearLayout);
        // A load still running from an earlier resume is cancelled, so it lists no holidays twice.
        if (loadEventAsync != null) loadEventAsync.cancel(false);
        // cancel(false) does not interrupt a running background read, but AsyncTask calls
        // onCancelled instead of onPostExecute for a cancelled task, so its holiday rows never
        // appear.
        loadEventAsync = new LoadEventAsync();
        loadEventAsync.execute();
    }

    private void showEventsList()
    {
        // The list is null until the first background load finishes, so a click before then does
        // nothing.
        if (appointmentArrayList != null)
        {
            if (appointmentArrayList.size() > 0)
            {
                Util.eventAnalytics(mTracker, "Events", "List in " + monthAryEn[MONTH_ID]); //analytics
                showAppointments(appointmentArrayList);
            }
            else
            {
                Toast.makeText(getActivity(), "No Events!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showAppointments(ArrayList<Appointment> appointmentArrayList)
    {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());

        // Sinhala and Tamil get an inflated title view so FONT can be applied; English uses the
        // plain builder title, for 3 events "Events in <English month> - (3)".
        if (LANG_ID == 1)
        {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            title_tv.setText(monthAry[MONTH_ID] + " " + dialogTitleLng[LANG_ID] + " ^" + appointmentArrayList.size() + "&");
            builderSingle.setCustomTitle(title_tv);
        }
        else if (LANG_ID == 2)
        {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            title_tv.setText(monthAry[MONTH_ID] + " " + dialogTitleLng[LANG_ID] + " (" + appointmentArrayList.size() + ")");
            builderSingle.setCustomTitle(title_tv);
        }
        else
        {
            builderSingle.setTitle("Events in " + monthAryEn[MONTH_ID] + " - (" + appointmentArrayList.size() + ")");
        }

        // Uses the application context and the same list shown in the title count, so positions in
        // the click handler map straight onto appointments.
        final AppointmentAdapter appointmentAdapter = new AppointmentAdapter(getActivity().getApplicationContext(), R.layout.appointment_item, appointmentArrayList);

        builderSingle.setNegativeButton("Close", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(appointmentAdapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int position)
            {
                Util.eventAnalytics(mTracker, "Events", "Show in " + monthAryEn[MONTH_ID]); //analytics
                // The item at the clicked position gives the instance id and its start and end
                // strings to Util.viewCalendarEvent.
                Appointment appointment = appointmentAdapter.getItem(position);
                Util.viewCalendarEvent(getActivity(), appointment.getId(), appointment.getStartDate(), appointment.getEndDate());
            }
        });

        AlertDialog alert = builderSingle.create();
        alert.show();

        // Done after show() because AlertDialog creates its buttons only then;
        // setTransformationMethod(null) drops any caps transform so the localized word shows as
        // written, at 18 sp.
        if (LANG_ID == 1 || LANG_ID == 2)
        {
            Button buttonNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            buttonNegative.setTypeface(FONT);
            buttonNegative.setText(closeTitleLng[LANG_ID]);
            buttonNegative.setTextSize(18);
            buttonNegative.setTransformationMethod(null);
        }
    }

    private void loadAppointments()
    {
        // Built in a local list and assigned only in finally, so the field never holds a list
        // still being filled.
        ArrayList<Appointment> appointments = new ArrayList<>();
        Cursor cursor = null;
        try
        {

            Calendar startTime = Calendar.getInstance();
            // Start bound is midnight on the 1st, with the millisecond field that getInstance
            // gave cleared too.
            startTime.set(AnalyticsApplication.YEAR, MONTH_ID, 1, 0, 0, 0);
            startTime.set(Calendar.MILLISECOND, 0);

            Calendar endTime = Calendar.getInstance();
            // End bound is 23:59:59 on the last day taken from monthDaysAry, so with 31 days it is
            // the 31st at 23:59:59.
            endTime.set(AnalyticsApplication.YEAR, MONTH_ID, AnalyticsApplication.monthDaysAry[MONTH_ID], 23, 59, 59);

            // Filters on start time only, so an event starting in an earlier month and running
            // into this one is not returned; deleted rows are left out.
            final String selection = "(( dtstart >= " + startTime.getTimeInMillis() + " ) AND ( dtstart <= " + endTime.getTimeInMillis() + " ) AND ( deleted != 1 ) )";
            // Column order here fixes the cursor indexes read below: 0 id, 1 title, 2 start, 3
            // end, all sorted by start ascending.
            final String[] projection = {CalendarContract.Instances._ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.DTSTART, CalendarContract.Instances.DTEND};

            final ContentResolver contentResolver = getActivity().getContentResolver();
            final Uri uri = Uri.parse(Util.CONTENT_URI);
            cursor = contentResolver.query(uri, projection, selection, null, "dtstart ASC");

            assert cursor != null;
            if (cursor.moveToFirst())
            {
                do
                {
                    Appointment appointment = new Appointment();
                    appointment.appointment(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
                    appointments.add(appointment);

                    String startDate = Util.formatDate(cursor.getString(2));
                    String endDate = Util.formatDate(cursor.getString(3));

                    // Each event adds one day key of its formatted start date plus the suffix
                    // "event".
                    holidayEventList.add(startDate + "event");

                    // When Util.generateMoreDates reports extra days, every date then held in the
                    // shared moreEventArray is keyed, not only this event's days.
                    int moreDays = (int) Util.generateMoreDates(startDate, endDate);
                    if (moreDays > 0)
                    {
                        for (String dateEvent : moreEventArray)
                        {
                            holidayEventList.add(dateEvent + "event");
                        }
                    }

                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            // The appointments read before the failure are still kept, since the list is assigned
            // in finally.
            Util.logException(TAG, e.toString());
        }
        finally
        {
            // Handed over whole, so the events button never lists one still being filled.
            appointmentArrayList = appointments;
            // Closed in finally so the cursor is released on both success and failure.
            if (cursor != null) cursor.close();
        }
    }

    /**
     * onPreExecute starts a new day list on the UI thread, doInBackground adds event keys off it,
     * and onPostExecute adds holiday keys and views on the UI thread, so events come before
     * holidays in the list.
     */
    private class LoadEventAsync extends AsyncTask<Void, Integer, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A new object, so the list last given to the adapter is not changed while the
            // background step adds event keys to this one.
            holidayEventList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // Without the permission flag no calendar query is made and only holiday keys reach
            // the adapter.
            if (AnalyticsApplication.isCanReadCalendar)
            {
                loadAppointments();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // Holidays come from the static per-month array, not from the calendar provider.
            ArrayList<Holiday> list = AnalyticsApplication.holidayArray[MONTH_ID];

            try
            {
                for (Holiday holiday : list)
                {
                    // Only a ParseException is caught per holiday, skipping that one row; any
                    // other exception leaves the loop for the outer catch, and the adapter is then
                    // not updated.
                    try
                    {
                        View holidayView = View.inflate(getActivity(), R.layout.holiday_item, null);

                        TextView day_tv = (TextView) holidayView.findViewById(R.id.dayTv);
                        TextView name_tv = (TextView) holidayView.findViewById(R.id.holidayNameTv);
                        TextView date_tv = (TextView) holidayView.findViewById(R.id.holidayDateTv);

                        name_tv.setTypeface(FONT);
                        date_tv.setTypeface(FONT);

                        // A "yyyy-MM-dd" string splits into three parts; part 2 is the day of
                        // month shown in the row.
                        String[] separatedTime = holiday.getHolidayDate().split("-");
                        Calendar gregorianCalendar = new GregorianCalendar();

                        String eventHoliday = holiday.getHolidayDate();
                        String holidayType = holiday.getHolidayType();
                        Date formatEventDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(eventHoliday);
                        gregorianCalendar.setTime(formatEventDate);

                        day_tv.setText(separatedTime[2]);
                        // getHolidayId indexes the localized holiday name array chosen in
                        // onCreateView.
                        name_tv.setText(holidayAry[holiday.getHolidayId()]);
                        // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 gives the
                        // dayAry index, for example Wednesday 4 gives dayAry[3].
                        date_tv.setText(dayAry[gregorianCalendar.get(Calendar.DAY_OF_WEEK) - 1]);

                        eventDynamicLayout.addView(holidayView);
                        // Holiday keys are the raw date string followed by the holiday type, added
                        // after all event keys.
                        holidayEventList.add(eventHoliday + holidayType);
                    }
                    catch (ParseException e)
                    {
                        Util.logException(TAG + " LoadEvt", e.toString());
                    }
                }

                // The adapter gets the combined list only after every holiday row is added, then
                // redraws.
                adapter.setItems(holidayEventList);
                adapter.notifyDataSetChanged();
            }
            catch (Exception e)
            {
                Util.logException(TAG + " LoadEvtPst", e.toString());
            }
        }
    }
}
