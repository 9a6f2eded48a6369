/*
 * Shows the first month of AnalyticsApplication.YEAR as a day grid in the chosen language and
 * font, lists that month's holidays under it, and opens a dialog of device calendar events from
 * the shared floating button. onCreateView sets up the views, string arrays and adapter, so it
 * must run before onResume. Each resume, or each time the page becomes visible while resumed,
 * clears the holiday rows and starts LoadEventAsync. Its background step reads calendar events
 * into appointmentArrayList and adds date keys to holidayEventList. Its UI step adds one row per
 * holiday, adds their keys, and hands the whole list to the grid adapter.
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

public class JanFragment extends Fragment {
	
	/**
	 * Zero-based Calendar month; it also indexes every per-month array used here: month names,
	 * holidayArray, moreEventArray and monthDaysAry.
	 */
	protected static final int MONTH_ID = 0;
	public CeylonCalendarAdapter adapter;	
	public GregorianCalendar month, itemMonth;
	/**
	 * Keys passed to the grid adapter: a holiday gives its yyyy-MM-dd date plus its type, and an
	 * event day gives a formatted date plus "event".
	 */
	public ArrayList<String> holidayEventList;
	private LoadEventAsync loadEventAsync;
	private String[] dayAry, holidayAry, closeTitleLng, dialogTitleLng, holidayLng, monthAry, monthAryEn;
	/**
	 * Shared per-month list from AnalyticsApplication. Every entry in it is marked as an event day
	 * when an event spans more than one day.
	 */
	private ArrayList<String> moreEventArray;
	/**
	 * Set to the holiday container on each load and to null after it is emptied, so a reload never
	 * appends rows to rows already shown.
	 */
	private LinearLayout eventDynamicLayout;
	private Typeface FONT;
    private TextView monTv, tueTv, wedTv, thuTv, friTv, satTv, sunTv;
    private View view;
    private Tracker mTracker;
    private String TAG;
    private int LANG_ID;
    /**
     * Stays null until the first background load finishes, so a tap on the events button before
     * then does nothing.
     */
    private ArrayList<Appointment> appointmentArrayList;
	private AnalyticsApplication application;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_month, container, false);
		application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		
		// itemMonth is cloned before the set below, so it keeps today's date, while month moves to
		// day 1 of the shown month.
		month = (GregorianCalendar) GregorianCalendar.getInstance();
		itemMonth = (GregorianCalendar) month.clone();
		month.set(AnalyticsApplication.YEAR, MONTH_ID, 1);
		holidayEventList = new ArrayList<>();
		adapter = new CeylonCalendarAdapter(mTracker, getActivity(), month);
		
		TextView month_tv = view.findViewById(R.id.monthTv);
		TextView holiday_tv = view.findViewById(R.id.holidayTv);
		GridView calendarGridView = view.findViewById(R.id.calendarGridView);	
		sunTv = view.findViewById(R.id.dayTvSun);
		monTv = view.findViewById(R.id.dayTvMon);
		tueTv = view.findViewById(R.id.dayTvTue);
		wedTv = view.findViewById(R.id.dayTvWed);
		thuTv = view.findViewById(R.id.dayTvThu);
		friTv = view.findViewById(R.id.dayTvFri);
		satTv = view.findViewById(R.id.dayTvSat);
		
		//Language: 0 = English, 1 = Sinhala, 2 = Tamil
		LANG_ID = AnalyticsApplication.getLanguage(getActivity());
		if(LANG_ID == 0) {
			FONT = Util.fontEnglish();
			monthAry = getResources().getStringArray(R.array.month_list_en);
			dayAry = getResources().getStringArray(R.array.day_list_en);
			holidayAry = getResources().getStringArray(R.array.holiday_en);
		} else if(LANG_ID == 1) {
			FONT = Util.fontSinhala(getActivity());
			monthAry = getResources().getStringArray(R.array.month_list_si);
			dayAry = getResources().getStringArray(R.array.day_list_si);
			holidayAry = getResources().getStringArray(R.array.holiday_si);
		} else if(LANG_ID == 2) {
			FONT = Util.fontTamil(getActivity());
			monthAry = getResources().getStringArray(R.array.month_list_ta);
			dayAry = getResources().getStringArray(R.array.day_list_ta);
			holidayAry = getResources().getStringArray(R.array.holiday_ta);
		}

		monthAryEn = getResources().getStringArray(R.array.month_list_en);
		holidayLng = getResources().getStringArray(R.array.holiday_in_lang);
		dialogTitleLng = getResources().getStringArray(R.array.dialog_in_lang);
		closeTitleLng = getResources().getStringArray(R.array.close_in_lang);
		// Log tag made from the first three letters of this month's English name plus "Frag".
		TAG = monthAryEn[MONTH_ID].substring(0, 3) + "Frag";
		
		//Font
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
        
		setCalendarDay();
		calendarGridView.setAdapter(adapter);
		moreEventArray = AnalyticsApplication.moreEventArray[MONTH_ID];
		return view;
	}
	 
	@Override
	public void onResume()
	{
		super.onResume();
		eventHolidayReload();
		// Only the visible page rebinds the floating button that all pages share, so it always
		// lists the events of the month on screen.
		if(getUserVisibleHint()) {
			MainActivity.eventFab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(AnalyticsApplication.isCanReadCalendar) {
						showEventsList();
					} else {
						Util.showPermissionMessage(getActivity()) ;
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
	    // Pages that are already resumed get no new onResume on a swipe, so calling it here
	    // reloads the page and takes over the button when it becomes visible.
	    if (isVisibleToUser && isResumed()) {
	        onResume();
	    }
	}
	
	/**
	 * dayAry starts on Sunday, matching DAY_OF_WEEK - 1 below. If the start day setting is 0 the
	 * header runs Sunday to Saturday. Otherwise every label moves one slot left, so the first slot
	 * shows dayAry[1] and the last shows dayAry[0]. Sinhala names are cut to a set length for each
	 * day; the other languages keep their first three characters.
	 */
	private void setCalendarDay() {
		int selectedDay = AnalyticsApplication.getStartDayWeek(getActivity());
		if(selectedDay == 0) {
			if(LANG_ID == 1) {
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
		}
		else {
			if(LANG_ID == 1) {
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
	
	public void eventHolidayReload() {
		try {
			// A changed setting only redraws the grid; the holiday rows are rebuilt below in
			// either case.
			if(AnalyticsApplication.isSettingsUpdated(getActivity())) {
				if(adapter!=null) adapter.notifyDataSetChanged();
			}
			if(AnalyticsApplication.isReloadNow(getActivity())) {
				if(moreEventArray!=null) moreEventArray.clear();
			}
			if(eventDynamicLayout!=null) {
				eventDynamicLayout.removeAllViews();
				eventDynamicLayout = null;
			}
		} catch (Exception e) {
			// A failure here is logged, and the load below still runs.
			Util.logException(TAG + " EntHolReld", e.toString());
		}
		loadEventsHolidays();
	}
	
	@SuppressWarnings("unchecked")
	protected void loadEventsHolidays() {
		// Looked up again because eventHolidayReload sets the field to null after emptying it.
		eventDynamicLayout = view.findViewById(R.id.dynamicLinearLayout);
        // A load still running from an earlier resume is cancelled, so it lists no holidays twice.
        if (loadEventAsync != null) loadEventAsync.cancel(false);
        loadEventAsync = new LoadEventAsync();
        loadEventAsync.execute();
	}
	
	private class LoadEventAsync extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A fresh list for each run, so keys from an earlier load are dropped, not repeated.
            holidayEventList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Void... args)
        {
			// Without calendar permission only the holidays are loaded, and appointmentArrayList
			// stays as it was.
			if (AnalyticsApplication.isCanReadCalendar) {
                loadAppointments();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Event keys were added in the background step, so in the list handed to the adapter
            // they come before the holiday keys.
            ArrayList<Holiday> array = AnalyticsApplication.holidayArray[MONTH_ID];
        	try {
	        	for (Holiday obj : array) {
	        		// A date that fails to parse skips only that holiday. Any other exception,
	        		// caught below, also stops the remaining rows and the adapter update.
	        		try {
	         			View holidayView = View.inflate(getActivity(), R.layout.holiday_item, null);
	         			TextView day_tv = holidayView.findViewById(R.id.dayTv);
	         			TextView name_tv = holidayView.findViewById(R.id.holidayNameTv);
	         			TextView date_tv = holidayView.findViewById(R.id.holidayDateTv);
	         			
	         			name_tv.setTypeface(FONT);
	         			date_tv.setTypeface(FONT);
	         			
	         			String[] separatedTime = obj.getHolidayDate().split("-"); 
	            		Calendar calendar = new GregorianCalendar();
	            		
	                    String eventHoliday = obj.getHolidayDate();
	                    String holidayType = obj.getHolidayType();
	                    
						Date eventDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(eventHoliday);
						calendar.setTime(eventDate);
	         			
						// The third part of yyyy-MM-dd is the day of month, so a date ending in
						// -07 shows "07".
						day_tv.setText(separatedTime[2]);
						name_tv.setText(holidayAry[obj.getHolidayId()]);
	         			// DAY_OF_WEEK runs from 1 for Sunday to 7, so a Tuesday gives 3 and uses
	         			// dayAry[2].
	         			date_tv.setText(dayAry[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
	         			eventDynamicLayout.addView(holidayView);
	         			holidayEventList.add(eventHoliday + holidayType);
	                } catch(ParseException e){
	                	Util.logException(TAG + " LoadEvt", e.toString());
	                }
	        	}
	        	adapter.setItems(holidayEventList);
	        	adapter.notifyDataSetChanged();
        	} catch (Exception e) {
				Util.logException(TAG + " LoadEvtPst", e.toString());
        	}
        }
    }
	
	private void showEventsList() {
		if(appointmentArrayList != null) {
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
		// Sinhala and Tamil titles use an inflated TextView so the language font can be set.
		// English uses the plain title with the count in brackets.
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
		} else {
			builderSingle.setTitle("Events in " + monthAryEn[MONTH_ID] + " - (" + appointmentArrayList.size() + ")");
		}
		final AppointmentAdapter appointmentAdapter = new AppointmentAdapter(getActivity().getApplicationContext(), R.layout.appointment_item, appointmentArrayList);
		builderSingle.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// which is the tapped row's position, and it maps straight to the adapter item, whose id
		// and times open that event in the calendar app.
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
		// The Close button only exists once the dialog is shown, so its font and label are set
		// after show().
		if (LANG_ID == 1 || LANG_ID == 2) {
			Button buttonNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
			buttonNegative.setTypeface(FONT);
			buttonNegative.setText(closeTitleLng[LANG_ID]);
			buttonNegative.setTextSize(18);
			// Removing the transformation stops the button's default capitals from being applied
			// to the translated label.
			buttonNegative.setTransformationMethod(null);
		}
	}

	private void loadAppointments() {
		ArrayList<Appointment> appointments = new ArrayList<>();
		Cursor cursor = null;
		try {
			Calendar startTime = Calendar.getInstance();
			// The range runs from 00:00:00.000 on the 1st to 23:59:59 on the month's last day,
			// taken from monthDaysAry, as epoch milliseconds in the device's time zone.
			startTime.set(AnalyticsApplication.YEAR, MONTH_ID, 1, 0, 0, 0);
			startTime.set(Calendar.MILLISECOND, 0);
			Calendar endTime = Calendar.getInstance();
			endTime.set(AnalyticsApplication.YEAR, MONTH_ID, AnalyticsApplication.monthDaysAry[MONTH_ID], 23, 59, 59);
			
			// Only events that start inside the month and are not marked deleted are read, sorted
			// by start time. An event that starts in the month before gets no key here.
			String selection = "(( dtstart >= " + startTime.getTimeInMillis() + " ) AND ( dtstart <= " + endTime.getTimeInMillis() + " ) AND ( deleted != 1 ) )";
			String[] projection = new String[] { "_id", "title", "dtstart", "dtend"};
			cursor = getActivity().getContentResolver().query(Uri.parse(Util.CONTENT_URI), projection, selection, null, "dtstart ASC");
			
			assert cursor != null;
			if (cursor.moveToFirst()) {
				do {
					Appointment appointment = new Appointment();
					// The column indexes follow the projection order: _id, title, dtstart, dtend.
					appointment.appointment(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
                    appointments.add(appointment);
                    String startDate = Util.formatDate(cursor.getString(2));
                    String endDate = Util.formatDate(cursor.getString(3));
                    holidayEventList.add(startDate + "event");
                    // When the event ends on a later day than it starts, every entry in
                    // moreEventArray gets a key as well as the start day.
                    int moreDays = (int) Util.generateMoreDates(startDate, endDate);
                    if (moreDays > 0) {
                        for (String dateEvent : moreEventArray) {
						    holidayEventList.add(dateEvent + "event");
                        }
                    }
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
            // On failure the events read so far are still kept by the finally block.
            Util.logException(TAG, e.toString());
        } finally {
			// Handed over whole, so the events button never lists one still being filled.
			appointmentArrayList = appointments;
			if (cursor != null) cursor.close();
		}
	}
}
