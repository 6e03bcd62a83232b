/*
 * Renders each event as a row showing its title, a "date at time" line and its library name. The
 * cell layout is inflated into a new LinearLayout, or a recycled row is reused when one is passed
 * in.
 */
package com.pritetor.easthamilton;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritetor.cteventsmanager.CTEvent;

import java.util.List;

public class CTEventsAdapter extends ArrayAdapter<CTEvent> {
    Context context;
    int resource;
    String response;

    /**
     * Only resource is stored here. The events list goes to ArrayAdapter, which getItem reads, so
     * the caller's list is the live data.
     */
    public CTEventsAdapter(Context context, int resource, List<CTEvent> events) {
        super(context, resource, events);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CTEvent oneEvent = getItem(position);
        LinearLayout eventView;
        if (convertView == null) {
            eventView = new LinearLayout(getContext());
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(resource, eventView, true);
        } else {
            // Recycled views are cast back to LinearLayout, which holds because every row is
            // created as one above.
            eventView = (LinearLayout) convertView;
        }
        TextView eventTitle = (TextView) eventView.findViewById(R.id.eventTitle);
        TextView eventDateTime = (TextView) eventView.findViewById(R.id.eventDateTime);
        TextView eventLocationType = (TextView) eventView.findViewById(R.id.eventLocationType);
        eventTitle.setText(oneEvent.title);
        // A date D and time T are shown as "D at T".
        eventDateTime.setText(oneEvent.date + " at " + oneEvent.time);
        eventLocationType.setText(oneEvent.library);
        return eventView;
    }
}
