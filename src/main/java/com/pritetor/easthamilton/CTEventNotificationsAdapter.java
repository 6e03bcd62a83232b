/*
 * Draws one row per available notification type, showing the type's title and a check mark only
 * when that type is in the shared selection list. Each row is a LinearLayout wrapping the inflated
 * cell, reused when the list passes back a convertView.
 */
package com.pritetor.easthamilton;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class CTEventNotificationsAdapter extends ArrayAdapter<String> {
    Context context;
    int resource;
    String response;
    /**
     * Row source, also handed to ArrayAdapter, so getItem and this list agree on positions.
     */
    List<String> staticPreferences;
    /**
     * The activity's live selection, read on every getView, so notifyDataSetChanged alone
     * refreshes the check marks.
     */
    List<String> customPreferences;

    public CTEventNotificationsAdapter(Context context, int resource, List<String> staticPreferences, List<String> customPreferences) {
        super(context, resource, staticPreferences);
        this.customPreferences = customPreferences;
        this.staticPreferences = staticPreferences;
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String oneNotificationTitle = getItem(position);
        LinearLayout notificationPrefsView;
        // New rows wrap the cell in a fresh LinearLayout. Recycled rows are cast back, which holds
        // because every row view is created in this branch.
        if (convertView == null) {
            notificationPrefsView = new LinearLayout(getContext());
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(resource, notificationPrefsView, true);
        } else {
            notificationPrefsView = (LinearLayout) convertView;
        }
        TextView lblNotificationTitle = (TextView) notificationPrefsView.findViewById(R.id.lblNotificationTitle);
        ImageView checkMark = (ImageView) notificationPrefsView.findViewById(R.id.checkMark);
        Log.e("PassedPreferences",customPreferences.toString());
        String pref = staticPreferences.get(position);
        if(customPreferences.contains(pref)){//first, check if the user's custom preferences contain this answer.
            checkMark.setVisibility(View.VISIBLE);
        }
        else{
            // INVISIBLE rather than GONE keeps the mark's space, so titles stay aligned whether
            // checked or not.
            checkMark.setVisibility(View.INVISIBLE);
        }
        lblNotificationTitle.setText(oneNotificationTitle);
        return notificationPrefsView;
    }
}
