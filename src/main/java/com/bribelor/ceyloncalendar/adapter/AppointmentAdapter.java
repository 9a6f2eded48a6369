/*
 * Shows each Appointment from the supplied list as one row of appointment_item. getView reuses a
 * recycled row when it is given one, looks up the row's four text views, and fills them from the
 * appointment at that position. The large label gets the third dash-separated part of
 * Util.formatDate's start date, and the From and To lines are built with Util.formatDateTime.
 */
package com.bribelor.ceyloncalendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bribelor.ceyloncalendar.R;
import com.bribelor.ceyloncalendar.pojo.Appointment;
import com.bribelor.ceyloncalendar.utility.Util;

import java.util.ArrayList;

public class AppointmentAdapter extends ArrayAdapter<Appointment> {
    private ArrayList<Appointment> appointmentList;
    Context ctx;
    LayoutInflater lInflater;

    //Constructor
    public AppointmentAdapter(Context context, int resourceId, ArrayList<Appointment> objects) {
        super(context, resourceId, objects);
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ctx = context;
        // getView reads rows from this reference rather than asking the superclass.
        appointmentList = objects;

    }


    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Inflate only when nothing is recycled. Passing parent with false applies its layout
        // params without attaching the row, because the list attaches it itself.
        if (view == null) {
            // inflate the layout
            view = lInflater.inflate(R.layout.appointment_item, parent, false);
        }

        //Item elements
        TextView big_date_tv = (TextView) view.findViewById(R.id.bidDateTv);
        TextView title_tv = (TextView) view.findViewById(R.id.eventTv);
        TextView start_date_tv = (TextView) view.findViewById(R.id.stDateTv);
        TextView end_date_tv = (TextView) view.findViewById(R.id.endDateTv);

        //Get current item details
        Appointment event = appointmentList.get(position);

        //Set item content
        big_date_tv.setText(Util.formatDate(event.getStartDate()).split("-")[2]);
        title_tv.setText(event.getTitle());
        start_date_tv.setText("From : "+Util.formatDateTime(event.getStartDate()));
        end_date_tv.setText("To      : "+Util.formatDateTime(event.getEndDate()));

        return view;
    }


}
