/*
 * Shows one month of a calendar: month index 3 of AnalyticsApplication.YEAR, which is April in
 * java.util.Calendar. It builds the day grid, the weekday headers and a list of that month's
 * holidays, in a font and strings chosen by the language setting. Each resume runs
 * eventHolidayReload, which clears old rows and starts LoadEventAsync. That task reads the device
 * calendar's appointments off the UI thread, then adds holiday rows and hands the combined date
 * markers to the grid adapter. While the page is visible, resume also wires the shared events
 * button to a dialog listing the month's appointments and sends a screen-view hit.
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

public class AprFragment extends Fragment {
    /**
     * Root inflated in onCreateView; loadEventsHolidays later looks up the holiday container
     * through it, so it must be set before any load starts.
     */
    private View view;
    /**
     * Set to the first three characters of monthAryEn[MONTH_ID] plus "Frag", and used as the
     * prefix of every logged exception here.
     */
    private String TAG;
    /**
     * 0, 1 and 2 pick the English, Sinhala and Tamil font and arrays; the value also indexes
     * holidayLng, dialogTitleLng and closeTitleLng.
     */
    private int LANG_ID;
    private Typeface FONT;
    private TextView sunTv, monTv, tueTv, wedTv, thuTv, friTv, satTv;

    public CeylonCalendarAdapter adapter;
    /**
     * month is moved to day 1 of the shown month, while itemMonth keeps the date it was cloned
     * from.
     */
    public GregorianCalendar month, itemMonth;
    /**
     * Date markers for the grid: each entry is a date string directly followed by a holiday type
     * or "event", with no separator.
     */
    public ArrayList<String> holidayEventList;
    /**
     * Holds the latest load so a later call can cancel it.
     */
    private LoadEventAsync loadEventAsync;
    /**
     * Container of holiday rows; null from eventHolidayReload until loadEventsHolidays looks it up
     * again.
     */
    private LinearLayout eventDynamicLayout;
    private String[] monthAry, monthAryEn, dayAry, holidayAry;
    private Tracker mTracker;
    private AnalyticsApplication application;
    /**
     * Same list object as AnalyticsApplication.moreEventArray[MONTH_ID], so clearing it here also
     * empties the shared entry.
     */
    private ArrayList<String> moreEventArray;
    /**
     * Null until a background load finishes; it is then replaced whole, never filled in place.
     */
    private ArrayList<Appointment> appointmentArrayList;
    private String[] holidayLng, dialogTitleLng, closeTitleLng;

    /**
     * Zero-based java.util.Calendar month; it indexes every per-month array used here, such as
     * holidayArray, moreEventArray and monthDaysAry.
     */
    protected static final int MONTH_ID = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_month, container, false);

        application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        month = (GregorianCalendar) GregorianCalendar.getInstance();
        // The clone is taken before month.set, so itemMonth keeps the current date rather than the
        // first of the shown month.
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

        // Chooses the font and the month, day and holiday name arrays; later code assumes these
        // match LANG_ID.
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

        // English month names are loaded in every language because the tag, analytics labels and
        // English dialog title use them.
        monthAryEn = getResources().getStringArray(R.array.month_list_en);
        holidayLng = getResources().getStringArray(R.array.holiday_in_lang);
        dialogTitleLng = getResources().getStringArray(R.array.dialog_in_lang);
        closeTitleLng = getResources().getStringArray(R.array.close_in_lang);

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
        month_tv.setText((monthAry[MONTH_ID]));
        holiday_tv.setText((holidayLng[LANG_ID]));

        // Headers are filled before the adapter is attached, so the grid never appears under empty
        // headers.
        setCalendarDay();
        calendarGridView.setAdapter(adapter);
        // Set before onResume runs, so the first reload can already clear it.
        moreEventArray = AnalyticsApplication.moreEventArray[MONTH_ID];
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        eventHolidayReload();

        // Neighbouring pages can resume while hidden; only the visible one takes over the shared
        // button and reports a screen view.
        if (getUserVisibleHint()) {
            MainActivity.eventFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button shows appointments only when calendar reading is allowed, and
                    // otherwise asks for permission.
                    if (AnalyticsApplication.isCanReadCalendar) {
                        showEventsList();
                    } else {
                        Util.showPermissionMessage(getActivity());
                    }
                }
            });

            // The screen name is the English month name, " - " and the year, so each month and
            // year is counted apart.
            mTracker.setScreenName(monthAryEn[MONTH_ID] + " - " + AnalyticsApplication.YEAR);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page that becomes visible while already resumed gets no new onResume from the system,
        // so it is called here; this also reruns the holiday and event reload.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    /**
     * Fills the seven headers by column, not by day: with a Monday start (selectedDay not 0),
     * sunTv shows dayAry[1] and satTv shows dayAry[0]. Sinhala names are cut to a length fixed per
     * day, so Monday is cut to 4 characters in either column. Other languages use the first 3
     * characters.
     */
    private void setCalendarDay() {
        int selectedDay = AnalyticsApplication.getStartDayWeek(getActivity()); // 0 = Sunday; 1 = Monday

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
     * Refreshes the grid if settings changed and clears the shared multi-day list when a reload is
     * due. It then empties the holiday container so the next load does not add rows twice. An
     * exception is only logged, and the load below still runs because it sits outside the try.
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

            if (eventDynamicLayout != null) {
                eventDynamicLayout.removeAllViews();
                eventDynamicLayout = null;
            }
        } catch (Exception e) {
            Util.logException(TAG + " EntHolReld", e.toString());
        }

        loadEventsHolidays();
    }

    protected void loadEventsHolidays() {
        // Looked up again each time because eventDynamicLayout is nulled during reload.
        eventDynamicLayout = (LinearLayout) view.findViewById(R.id.dynamicLinearLayout);
        // A load still running from an earlier resume is cancelled, so it lists no holidays twice.
        if (loadEventAsync != null) loadEventAsync.cancel(false);
        loadEventAsync = new LoadEventAsync();
        loadEventAsync.execute();
    }

    /**
     * holidayEventList is replaced by a new list on the UI thread, not yet the adapter's, and is
     * filled with appointment markers in the background. Holidays are added in onPostExecute
     * before the list is handed to the adapter.
     * Each entry is a date string followed by a holiday type or the word "event".
     */
    private class LoadEventAsync extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            holidayEventList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Without calendar permission no appointments are read, so the list gets only holidays
            // and appointmentArrayList keeps its earlier value.
            if (AnalyticsApplication.isCanReadCalendar) {
                loadAppointments();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Holidays of this month only, taken from the shared per-month array.
            ArrayList<Holiday> list = AnalyticsApplication.holidayArray[MONTH_ID];

            try {
                for (Holiday holiday : list) {
                    try {
                        View holidayView = View.inflate(getActivity(),
                                R.layout.holiday_item, null);

                        TextView day_tv = (TextView) holidayView.findViewById(R.id.dayTv);
                        TextView name_tv = (TextView) holidayView.findViewById(R.id.holidayNameTv);
                        TextView date_tv = (TextView) holidayView.findViewById(R.id.holidayDateTv);

                        name_tv.setTypeface(FONT);
                        date_tv.setTypeface(FONT);

                        // The date is expected as yyyy-MM-dd, so the third part is the day of
                        // month as written, with any leading zero kept.
                        String[] separatedTime = holiday.getHolidayDate().split("-");

                        Calendar gregorianCalendar = new GregorianCalendar();
                        String eventHoliday = holiday.getHolidayDate();
                        String holidayType = holiday.getHolidayType();
                        Date formatEventDate = (new SimpleDateFormat("yyyy-MM-dd",
                                Locale.ENGLISH)).parse(eventHoliday);
                        gregorianCalendar.setTime(formatEventDate);

                        day_tv.setText(separatedTime[2]);
                        name_tv.setText(holidayAry[holiday.getHolidayId()]);
                        // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 gives the
                        // index into dayAry, where 0 is Sunday as in setCalendarDay.
                        date_tv.setText(dayAry[gregorianCalendar.get(Calendar.DAY_OF_WEEK) - 1]);

                        eventDynamicLayout.addView(holidayView);
                        // Only holidays that parsed and were shown reach the marker list, after
                        // the appointment markers from the background step.
                        holidayEventList.add(eventHoliday + holidayType);
                    } catch (ParseException e) {
                        Util.logException(TAG + " LoadEvt", e.toString());
                    }
                }
                // The list reaches the adapter only after every holiday is added; if anything else
                // throws, the outer catch logs it and the adapter keeps its old items.
                adapter.setItems(holidayEventList);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                Util.logException(TAG + " LoadEvtPst", e.toString());
            }
        }
    }

    /**
     * Nothing happens while no load has finished (list still null); an empty result shows a short
     * toast.
     */
    private void showEventsList() {
        if (appointmentArrayList != null) {
            if (appointmentArrayList.size() > 0) {
                Util.eventAnalytics(mTracker, "Events", "List in " + monthAryEn[MONTH_ID]);
                showAppointments(appointmentArrayList);
            } else {
                Toast.makeText(getActivity(), "No Events!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showAppointments(ArrayList<Appointment> appointmentArrayList) {

        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());

        // Sinhala and Tamil use an inflated title view so FONT can be applied; English uses the
        // plain dialog title.
        if (LANG_ID == 1) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            title_tv.setText(monthAry[MONTH_ID] + " " +
                    dialogTitleLng[LANG_ID] + " ^" + appointmentArrayList.size() + "&");
            builderSingle.setCustomTitle(title_tv);
        } else if (LANG_ID == 2) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView title_tv = (TextView) inflater.inflate(R.layout.dialog_title, null);
            title_tv.setTypeface(FONT);
            title_tv.setText(monthAry[MONTH_ID] + " " +
                    dialogTitleLng[LANG_ID] + " (" + appointmentArrayList.size() + ")");
            builderSingle.setCustomTitle(title_tv);
        } else {
            builderSingle.setTitle("Events in " + monthAryEn[MONTH_ID] + " - (" + appointmentArrayList.size() + ")");
        }

        final AppointmentAdapter appointmentAdapter = new AppointmentAdapter(getActivity().getApplicationContext(),
                R.layout.appointment_item, appointmentArrayList);

        builderSingle.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Tapping a row logs an analytics event and opens that appointment by its id, start and
        // end.
        builderSingle.setAdapter(appointmentAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.eventAnalytics(mTracker, "Events", "Show in " + monthAryEn[MONTH_ID]);
                Appointment appointment = appointmentAdapter.getItem(which);
                Util.viewCalendarEvent(getActivity(), appointment.getId(),
                        appointment.getStartDate(), appointment.getEndDate());
            }
        });
        final AlertDialog alert = builderSingle.create();
        alert.show();

        // The dialog's buttons only exist after show(), so the Close button is restyled
        // afterwards; a null transformation method keeps the translated text from being changed to
        // capitals.
        if (LANG_ID == 1 || LANG_ID == 2) {
            Button buttonNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            buttonNegative.setTypeface(FONT);
            buttonNegative.setText(closeTitleLng[LANG_ID]);
            buttonNegative.setTextSize(18);
            buttonNegative.setTransformationMethod(null);
        }
    }

    /**
     * Runs on the background thread. The range goes from day 1 at 00:00:00.000 to the last day in
     * monthDaysAry at 23:59:59. Only the start time is tested, so an appointment that begins
     * before the month is not included.
     */
    private void loadAppointments() {
        ArrayList<Appointment> appointments = new ArrayList<>();
        Cursor cur = null;
        try {
            Calendar startTime = Calendar.getInstance();
            startTime.set(AnalyticsApplication.YEAR, MONTH_ID, 1, 0, 0, 0);
            startTime.set(Calendar.MILLISECOND, 0);
            Calendar endTime = Calendar.getInstance();
            endTime.set(AnalyticsApplication.YEAR, MONTH_ID, AnalyticsApplication.monthDaysAry[MONTH_ID], 23, 59, 59);

            // Times are built in as epoch milliseconds, and rows marked deleted are excluded;
            // results are sorted by start time.
            final String selection = "(( dtstart >= " + startTime.getTimeInMillis() + " ) AND ( dtstart <= " + endTime.getTimeInMillis() + " ) AND ( deleted != 1 ) )";
            String[] projection = new String[]{"_id", "title", "dtstart", "dtend"};

            cur = getActivity().getContentResolver()
                    .query(Uri.parse(Util.CONTENT_URI),
                            projection, selection, null, "dtstart ASC");
            assert cur != null;
            if (cur.moveToFirst()) {
                do {
                    Appointment appointment = new Appointment();
                    // Columns are read in projection order: 0 _id, 1 title, 2 dtstart, 3 dtend.
                    appointment.appointment(cur.getInt(0), cur.getString(1), cur.getString(2), cur.getString(3));
                    appointments.add(appointment);

                    String startDate = Util.formatDate(cur.getString(2));
                    String endDate = Util.formatDate(cur.getString(3));

                    // Each appointment marks its formatted start date in the grid.
                    holidayEventList.add(startDate + "event");

                    // When generateMoreDates returns a positive count, every entry now in
                    // moreEventArray is added as an event marker, not only entries for this
                    // appointment.
                    int moreDays = (int) Util.generateMoreDates(startDate, endDate);
                    if (moreDays > 0) {
                        for (String dateEvent : moreEventArray) {
                            holidayEventList.add(dateEvent + "event"); // Date, Event
                        }
                    }
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Util.logException(TAG, e.toString());
        } finally {
            // Handed over whole, so the events button never lists one still being filled.
            appointmentArrayList = appointments;
            // The cursor is closed even when the query or a row read throws.
            if (cur != null) cur.close();
        }
    }
}
