/*
 * Backs a month grid of date cells. refreshDays fills dayString with consecutive "yyyy-MM-dd"
 * strings, starting in the previous month so the first row is complete. getView turns each string
 * into a cell: greyed when outside the month, tinted for weekend columns, then overridden in turn
 * by event, holiday and today styling, and a click hands the date to Util.addEvent. Holiday and
 * event marks come from holiday_items, which setItems replaces and refreshDays clears, so setItems
 * must be called after each refresh.
 */
package com.bribelor.ceyloncalendar.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribelor.ceyloncalendar.AnalyticsApplication;
import com.bribelor.ceyloncalendar.R;
import com.bribelor.ceyloncalendar.utility.Config;
import com.bribelor.ceyloncalendar.utility.Util;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CeylonCalendarAdapter extends BaseAdapter {

    private Activity activity;
    private Context mContext;
    /**
     * 0 puts Sunday in the first column and 1 puts Monday there; both refreshDays and getView
     * depend on it.
     */
    private int startDay;
    private Calendar month;
    public GregorianCalendar pmonth; // calendar instance for previous month
	/**
	 * calendar instance for previous month for getting complete view
	 */
    public GregorianCalendar pmonthmaxset;
    private ArrayList<String> holiday_items;
    public List<String> dayString;
    /**
     * After refreshDays the month's 1st sits at position firstDay - 1, so getView greys the
     * positions below firstDay whose day is above 1.
     */
    private int firstDay;
    private int maxWeeknumber;
    private int mnthlength;
    private String itemvalue;
    /**
     * maxP is the length of the previous month; calMaxP + 1 is the day of that month the grid
     * opens with.
     */
    private int maxP;
    private int calMaxP;
    private DateFormat df;
    private Tracker mTracker;

    public CeylonCalendarAdapter(Tracker mTracker,Context c, GregorianCalendar monthCalendar) {
        this.mTracker=mTracker;
        this.mContext = c;
        // The context must be an Activity, because this cast throws otherwise; addEvent is later
        // given this activity.
        activity = (Activity) mContext;
        month = monthCalendar;
        holiday_items = new ArrayList<String>();
        dayString = new ArrayList<String>();
        // Locale.US is static Locale instance
        df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Start Day of the Week (0 = Sunday first, 1 = Monday first)
        startDay = AnalyticsApplication.getStartDayWeek(activity);
        // To refresh Day Values
        refreshDays();
    }

	/**
	 * Using for Highlighting Holidays in the List
	 */
	public void setItems(ArrayList<String> items) {
        // getView looks entries up as a date followed by a suffix such as "event" or a
        // Config.HOLIDAY_ value. One-character entries get a leading zero. The caller's list is
        // changed in place and kept as it is, not copied.
        for (int i = 0; i != items.size(); i++) {
            if (items.get(i).length() == 1) {
                items.set(i, "0" + items.get(i));
            }
        }
        holiday_items = items;
    }

    @Override
    public int getCount() {
        return dayString.size();
    }

    @Override
    public Object getItem(int position) {
        return dayString.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // create a new view for each item referenced by the Adapter
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View cell;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cell = vi.inflate(R.layout.calendar_item, null);
        } else {
            cell = convertView;
        }

        ImageView cal_event = (ImageView) cell.findViewById(R.id.date_icon);
        TextView dayCell = (TextView) cell.findViewById(R.id.date);

        //Disabled days list in view
        String cutDate=dayString.get(position).split("-")[2].replaceFirst ("^0*", "");

        // cutDate is the day number without leading zeros, e.g. "09" becomes "9". Before firstDay,
        // a day above 1 is from the previous month. From position 28 (fifth row onwards), a day
        // below 15 can only be from the next month. Both kinds are greyed and made unclickable.
        dayCell.setTypeface(null, Typeface.NORMAL);
        if(Integer.parseInt(cutDate)>1 && position<firstDay) {
            dayCell.setTextColor(mContext.getResources().getColor(R.color.low_white_text));
            dayCell.setClickable(false);
            dayCell.setFocusable(false);
        }
        else if(Integer.parseInt(cutDate)<15 && position>=28){
            dayCell.setTextColor(mContext.getResources().getColor(R.color.low_white_text));
            dayCell.setClickable(false);
            dayCell.setFocusable(false);
        }
        else{
            dayCell.setTextColor(mContext.getResources().getColor(R.color.date_text));
        }

        //Highlight items
        if(startDay==0) {
            // In a Sunday-first grid, positions divisible by 7 form the Sunday column and
            // positions one short of a multiple of 7 form Saturday, listed for up to eight rows.
            if(position==0||position==7||position==14||position==21||position==28||position==35||position==42||position==49) {
                cell.setBackgroundResource(R.color.sunday_bg);
            } else if(position==6||position==13||position==20||position==27||position==34||position==41||position==48||position==55) {
                cell.setBackgroundResource(R.color.satday_bg);
            }else{
                cell.setBackgroundResource(R.color.date_bg);
            }
        }else {
            // In a Monday-first grid, column 5 (7k + 5) is Saturday and column 6 (7k + 6) is
            // Sunday.
            if(position==5||position==12||position==19||position==26||position==33||position==40||position==47||position==54){
                cell.setBackgroundResource(R.color.satday_bg);
            } else if(position==6||position==13||position==20||position==27||position==34||position==41||position==48||position==55){
                cell.setBackgroundResource(R.color.sunday_bg);
            }else{
                cell.setBackgroundResource(R.color.date_bg);
            }
        }

        String dayValue = dayString.get(position);
        String[] separatedTime = dayValue.split("-");
        String gridvalue = separatedTime[2].replaceFirst("^0*", "");//date
        dayCell.setText(gridvalue);

        // create date string for comparison
        String date = dayString.get(position);
        if (date.length() == 1) {
            date = "0" + date;
        }

        // Later background calls override earlier ones, so the order of these blocks sets
        // priority: weekend tint, then event, then holiday, then today. The event background
        // applies only when isEventHighlight is on, but the icon shows either way.
        if (date.length() > 0 && holiday_items != null && holiday_items.contains(date+"event")) {
            if(AnalyticsApplication.isEventHighlight) {
                cell.setBackgroundResource(R.color.event_day_bg);
            }
            cal_event.setVisibility(View.VISIBLE);
        }else {
            cal_event.setVisibility(View.GONE);
        }

        // Only the first holiday type found applies, in the order poya, bank, public,
        // non-mercantile.
        if (date.length() > 0 && holiday_items != null && holiday_items.contains(date+Config.HOLIDAY_POYA)) {
            dayCell.setTextColor(mContext.getResources().getColor(R.color.white_text));
            dayCell.setTypeface(null, Typeface.BOLD);
            cell.setBackgroundResource(R.color.poya_day_bg);
        } else if (date.length() > 0 && holiday_items != null && holiday_items.contains(date+Config.HOLIDAY_BANK)) {
            dayCell.setTextColor(mContext.getResources().getColor(R.color.white_text));
            dayCell.setTypeface(null, Typeface.BOLD);
            cell.setBackgroundResource(R.color.bank_day_bg);
        } else if (date.length() > 0 && holiday_items != null && holiday_items.contains(date+Config.HOLIDAY_PUBLIC)) {
            dayCell.setTextColor(mContext.getResources().getColor(R.color.white_text));
            dayCell.setTypeface(null, Typeface.BOLD);
            cell.setBackgroundResource(R.color.public_day_bg);
        } else if (date.length() > 0 && holiday_items != null && holiday_items.contains(date+Config.HOLIDAY_NON_MERCANTILE)) {
            dayCell.setTextColor(mContext.getResources().getColor(R.color.white_text));
            dayCell.setTypeface(null, Typeface.BOLD);
            cell.setBackgroundResource(R.color.non_mercan_day_bg);
        }

        // The comparison with the shared today string can throw, for example while it is still
        // null; the exception is logged and the cell keeps its earlier styling.
        try{
            if(AnalyticsApplication.todayIs.equals(dayString.get(position))) {
                dayCell.setTextColor(ContextCompat.getColor(mContext, R.color.white_text));
                dayCell.setTypeface(null, Typeface.BOLD);
                cell.setBackgroundResource(R.color.colorPrimary);
            }
        }catch (Exception e){
            Util.logException("CeyCalAdap ClrTody",e.toString());
        }

        // A new listener is set on each bind, so it captures the current position. The analytics
        // call uses the month part of the date and is wrapped on its own, so a failure there still
        // lets addEvent run for that date.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String[] dayValue = dayString.get(position).split("-");
                    Util.eventAnalytics(mTracker, "Event", "Add for month - " + dayValue[1]);
                }catch (Exception e){
                    Util.logException("CeyCalAdap AddEvnt",e.toString());
                }
                Util.addEvent(activity, dayString.get(position));
            }
        });
        return cell;
    }

    /**
     * Reseting Days list
     */
    public void refreshDays() {

        // clear items
        holiday_items.clear();
        dayString.clear();
        // pmonth starts as a copy because getMaxP moves it back one month, and month itself must
        // stay unchanged.
        pmonth = (GregorianCalendar) month.clone();
        // month start day. ie; sun, mon, etc
        if (startDay == 0) {
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Subtracting 1 in the
            // Monday-first case gives 0 for Sunday, which the block below handles.
            firstDay = month.get(Calendar.DAY_OF_WEEK);
        } else {
            firstDay = month.get(Calendar.DAY_OF_WEEK) - 1;
        }
        // number of week rows to display
        maxWeeknumber = month.getActualMaximum(Calendar.WEEK_OF_MONTH) + 1;
        // total number of cells required to display month
        mnthlength = maxWeeknumber * 7;
        // getMaxP must follow the clone above because it shifts pmonth itself. The cell count
        // computed before this is one row more than the month's week count, so 5 weeks give 42
        // cells.
        maxP = getMaxP();
        // Example, Sunday first, with the 1st on a Friday after a 29-day month: firstDay is 6,
        // maxP is 29 and calMaxP is 24. The grid opens on day 25, days 25 to 29 fill positions 0
        // to 4, and the 1st lands at position 5. Monday first gives firstDay 5, calMaxP 25 and the
        // 1st at position 4.
        calMaxP = maxP - (firstDay - 1);
        // calendar instance for previous month for getting complete view
        pmonthmaxset = (GregorianCalendar) pmonth.clone();
        pmonthmaxset.set(GregorianCalendar.DAY_OF_MONTH, (calMaxP + 1));

        //Catering first 6 incomplete days
        if (startDay == 1) {
            // A month that starts on a Sunday has its 1st in the last column, so the grid starts
            // on the Monday six days before, and those six days come before firstDay.
            if (firstDay == 0) {
                firstDay = 7;
                // With firstDay 0 the day set above is maxP + 2, which the calendar rolls forward
                // (calendars are lenient by default) to the 2nd of this month. Going back seven
                // days then reaches the Monday six days before the 1st. For a 31-day previous
                // month, day 33 becomes the 2nd, then day 26 of the previous month.
                pmonthmaxset.add(GregorianCalendar.DATE, -7);
            }
        }

        // Each pass formats the current date before advancing one day, so the strings are
        // consecutive and cross month ends through the calendar's own rollover.
        for (int n = 0; n < mnthlength; n++) {
            itemvalue = df.format(pmonthmaxset.getTime());
            pmonthmaxset.add(GregorianCalendar.DATE, 1);
            dayString.add(itemvalue);
        }

    }

    /**
     * Moves pmonth to the previous month and returns its number of days
     */
    private int getMaxP() {
        int maxP;
        // January is handled by moving to December of the prior year on day 1; any other month
        // steps MONTH back by one.
        if (month.get(GregorianCalendar.MONTH) == month.getActualMinimum(GregorianCalendar.MONTH)) {
            pmonth.set((month.get(GregorianCalendar.YEAR) - 1), month.getActualMaximum(GregorianCalendar.MONTH), 1);
        } else {
            pmonth.set(GregorianCalendar.MONTH,  month.get(GregorianCalendar.MONTH) - 1);
        }
        maxP = pmonth.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
        return maxP;
    }

}
