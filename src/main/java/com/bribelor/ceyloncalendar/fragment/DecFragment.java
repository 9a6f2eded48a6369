/*
 * Shows December of the app's selected year as a month grid driven by CeylonCalendarAdapter, a
 * localized weekday header and a list of that month's holidays. It also offers a dialog of device
 * calendar events, opened from the activity's shared button. Each resume, and each time a pager
 * makes this page visible, runs eventHolidayReload, which clears old holiday rows and starts
 * LoadEventAsync. That task's background step queries the calendar provider through
 * loadAppointments, and its UI step adds holiday rows and hands all date markers to the adapter.
 * The per-month lists in AnalyticsApplication are read here and may be cleared here.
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

public class DecFragment extends Fragment {
	/**
	 * Zero-based Calendar month index for December; it also indexes every per-month array used
	 * here: month names, holiday lists, extra-date lists and day counts.
	 */
	protected static final int MONTH_ID = 11;
	private LinearLayout eventDynamicLayout;
	private TextView sunTv, monTv, tueTv, wedTv, thuTv, friTv, satTv;
	private AnalyticsApplication application;
	private String[] holidayAry, monthAry, monthAryEn, dayAry, holidayLng, dialogTitleLng, closeTitleLng;
	/**
	 * month is pinned to the 1st of MONTH_ID in AnalyticsApplication.YEAR; itemMonth is a copy of
	 * the current time taken before that change.
	 */
	public GregorianCalendar month, itemMonth;
	public CeylonCalendarAdapter adapter;
	/**
	 * Date markers for the grid adapter: calendar events as a date plus "event", holidays as a
	 * date plus the holiday type; a fresh list is made at the start of each load.
	 */
	public ArrayList<String> holidayEventList;
	private LoadEventAsync loadEventAsync;
	private View view;
	private Typeface FONT;
	private Tracker mTracker;
	private int LANG_ID;
	/**
	 * Same list object as AnalyticsApplication.moreEventArray[MONTH_ID], so clearing it here
	 * clears the shared one.
	 */
	private ArrayList<String> moreEventArray;
	private String TAG;
	/**
	 * Null until the first loadAppointments finishes; showEventsList does nothing while it is
	 * null.
	 */
	private ArrayList<Appointment> appointmentArrayList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_month, container, false);
		application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		month = (GregorianCalendar) GregorianCalendar.getInstance();
		itemMonth = (GregorianCalendar) month.clone();
		// Set after the clone, so itemMonth keeps today's date.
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
		// Picks the font and display arrays by language: 0 English, 1 Sinhala, 2 Tamil, matching
		// the _en, _si and _ta arrays and the Util font used.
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
		// English month names load whatever the display language, because the log tag and
		// analytics labels stay in English.
		monthAryEn = getResources().getStringArray(R.array.month_list_en);
		holidayLng = getResources().getStringArray(R.array.holiday_in_lang);
		dialogTitleLng = getResources().getStringArray(R.array.dialog_in_lang);
		closeTitleLng = getResources().getStringArray(R.array.close_in_lang);
		// "December" gives "DecFrag", the prefix for every exception logged here.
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
		// holidayLng, dialogTitleLng and closeTitleLng hold one entry per language, indexed by
		// LANG_ID.
		holiday_tv.setText(holidayLng[LANG_ID]);
		setCalendarDay();
		calendarGridView.setAdapter(adapter);
		moreEventArray = AnalyticsApplication.moreEventArray[MONTH_ID];
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reload runs on every resume, visible or not, so offscreen pages kept by a pager also
		// refresh.
		eventHolidayReload();
		// Only the visible page rebinds the shared button and logs a screen view; otherwise
		// whichever offscreen page resumed last would own the button.
		if(getUserVisibleHint()) {
			MainActivity.eventFab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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
		// Pager pages stay resumed while swiped away, so becoming visible re-runs onResume to
		// reload and take over the button; isResumed keeps this from running before onCreateView
		// has set the fields.
		if(isVisibleToUser && isResumed()){
			onResume();
		}
	}

	private void setCalendarDay() {
		// 0 means the week starts on Sunday; any other value shifts each header one day later, so
		// satTv shows dayAry[0].
		int selectedDay = AnalyticsApplication.getStartDayWeek(getActivity());
		if (selectedDay == 0) {
			// Sinhala names are cut to per-day lengths, 4, 4, 3, 4, 5, 6 and 5 characters from
			// Sunday to Saturday; other languages take the first three characters.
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
				// Each day keeps its Sunday-first length as it moves, e.g. Monday's name is cut to
				// 4 characters now in sunTv.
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
			// Redraws the grid so changed settings take effect.
			if (AnalyticsApplication.isSettingsUpdated(getActivity()) && adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// When a reload is flagged, the shared extra-date list is emptied; loadAppointments
			// appends its entries for events longer than a day.
			if (AnalyticsApplication.isReloadNow(getActivity()) && moreEventArray != null) {
				moreEventArray.clear();
			}
			// Old holiday rows go before the new load adds them again, so no row shows twice.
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
		// Looked up again because eventHolidayReload may have set the field to null.
		eventDynamicLayout = (LinearLayout) view.findViewById(R.id.dynamicLinearLayout);
		// A load still running from an earlier resume is cancelled, so it lists no holidays twice.
		if (loadEventAsync != null) loadEventAsync.cancel(false);
		loadEventAsync = new LoadEventAsync();
		loadEventAsync.execute();
	}

	private void showEventsList() {
		// A null list means no load has finished yet, and the tap is ignored.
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
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
		// Sinhala and Tamil use a custom title view so the localized font applies; Sinhala wraps
		// the count in ^ and &, Tamil in parentheses, and English uses a plain title.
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
		// The adapter wraps the same list, so the tapped position maps straight to an Appointment.
		final AppointmentAdapter appointmentAdapter = new AppointmentAdapter(getActivity().getApplicationContext(),
				R.layout.appointment_item, appointmentArrayList);

		builderSingle.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Tapping a row records an analytics event and opens that event through
		// Util.viewCalendarEvent with its id, start and end.
		builderSingle.setAdapter(appointmentAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Util.eventAnalytics(mTracker, "Events", "Show in " + monthAryEn[MONTH_ID]);
				Appointment appointment = appointmentAdapter.getItem(which);
				Util.viewCalendarEvent(getActivity(), appointment.getId(), appointment.getStartDate(),
						appointment.getEndDate());
			}
		});

		AlertDialog alert = builderSingle.create();
		alert.show();

		// Done after show() because AlertDialog creates its buttons only when shown, and getButton
		// returns null before that. Clearing the transformation method draws the localized label
		// exactly as written.
		if (LANG_ID == 1 || LANG_ID == 2) {
			Button buttonNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
			buttonNegative.setTypeface(FONT);
			buttonNegative.setText(closeTitleLng[LANG_ID]);
			buttonNegative.setTextSize(18.0f);
			buttonNegative.setTransformationMethod(null);
		}
	}

	private class LoadEventAsync extends AsyncTask<Void, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background step, so loadAppointments and
			// onPostExecute fill the same fresh list, event markers first and holidays after.
			holidayEventList = new ArrayList<>();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Without calendar permission only holidays load, and appointmentArrayList keeps its
			// earlier value.
			if (AnalyticsApplication.isCanReadCalendar) {
				loadAppointments();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// AsyncTask calls this only for a task that was not cancelled; a cancelled one gets
			// onCancelled instead, so a replaced load adds no rows.
			super.onPostExecute(result);
			// This month's holidays come from the shared AnalyticsApplication array.
			ArrayList<Holiday> arrayList = AnalyticsApplication.holidayArray[MONTH_ID];
			try {
				for (Holiday holiday : arrayList) {
					try {
						View holidayView = View.inflate(getActivity(), R.layout.holiday_item, null);
						TextView day_tv = (TextView) holidayView.findViewById(R.id.dayTv);
						TextView name_tv = (TextView) holidayView.findViewById(R.id.holidayNameTv);
						TextView date_tv = (TextView) holidayView.findViewById(R.id.holidayDateTv);
						name_tv.setTypeface(FONT);
						date_tv.setTypeface(FONT);

						// Dates are "yyyy-MM-dd": split index 2 is the day of month shown in the
						// row, and the full parse is needed only for the weekday.
						String[] separatedTime = holiday.getHolidayDate().split("-");
						Calendar gregorianCalendar = new GregorianCalendar();
						String eventHoliday = holiday.getHolidayDate();
						String holidayType = holiday.getHolidayType();
						Date formatEventDate = new SimpleDateFormat("yyyy-MM-dd",
								Locale.ENGLISH).parse(eventHoliday);
						gregorianCalendar.setTime(formatEventDate);
						day_tv.setText(separatedTime[2]);
						name_tv.setText(holidayAry[holiday.getHolidayId()]);
						// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so minus one
						// indexes dayAry: Friday, 6, gives dayAry[5].
						date_tv.setText(dayAry[gregorianCalendar.get(Calendar.DAY_OF_WEEK) - 1]);

						eventDynamicLayout.addView(holidayView);
						holidayEventList.add(eventHoliday + holidayType);
					} catch (ParseException e) {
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

	private void loadAppointments() {
		ArrayList<Appointment> appointments = new ArrayList<>();
		Cursor cursor = null;
		try {
			Calendar startTime = Calendar.getInstance();
			// The range starts at the first millisecond of the month.
			startTime.set(AnalyticsApplication.YEAR, MONTH_ID, 1, 0, 0, 0);
			startTime.set(Calendar.MILLISECOND, 0);
			Calendar endTime = Calendar.getInstance();
			// The range ends at 23:59:59 on the last day, and monthDaysAry[MONTH_ID] gives that
			// day number.
			endTime.set(AnalyticsApplication.YEAR, MONTH_ID,
					AnalyticsApplication.monthDaysAry[MONTH_ID], 23, 59, 59);
			// Only the start time is tested, so an event that begins in the previous month and
			// runs into this one is not returned; rows flagged deleted are left out.
			String selection = "(( dtstart >= " + startTime.getTimeInMillis() + " ) AND ( dtstart <= " + endTime.getTimeInMillis() + " ) AND ( deleted != 1 ) )";
			String[] projection = new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE,
					CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND};
			// Column indexes 0 to 3 below follow the projection order, and ascending start order
			// makes the dialog list events in time order.
			cursor = getActivity().getContentResolver().query(Uri.parse(Util.CONTENT_URI), projection,
					selection, null, CalendarContract.Events.DTSTART + " ASC");
			assert cursor != null;
			if (cursor.moveToFirst()) {
				do {
					Appointment appointment = new Appointment();
					appointment.appointment(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
					appointments.add(appointment);
					String startDate = Util.formatDate(cursor.getString(2));
					String endDate = Util.formatDate(cursor.getString(3));
					holidayEventList.add(startDate + "event");
					// When generateMoreDates reports extra days, every entry currently in the
					// shared moreEventArray is marked as an event day, not just this event's
					// dates.
					int moreDays = (int) Util.generateMoreDates(startDate, endDate);
					if (moreDays > 0) {
						for (String dateEvent : moreEventArray) {
							holidayEventList.add(dateEvent + "event");
						}
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Errors are logged, and appointments read before the failure are still kept by the
			// finally block.
			Util.logException(TAG, e.toString());
		} finally {
			// Handed over whole, so the events button never lists one still being filled.
			appointmentArrayList = appointments;
			if (cursor != null) cursor.close();
		}
	}
}
