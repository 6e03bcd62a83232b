/*
 * Renders each CTDatabase as a list row showing its name, description and subjects. getView reuses
 * a recycled row when one is given. Otherwise it builds a LinearLayout and inflates the row layout
 * passed to the constructor into it. It then fills three text views from the item at that
 * position.
 */
package com.pritetor.easthamilton;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class DatabaseResultsAdapter extends ArrayAdapter<CTDatabase> {
    Context context;
    int resource;
    String response;

    public DatabaseResultsAdapter(Context context, int resource, List<CTDatabase> items) {
        super(context, resource, items);
        // Kept because getView inflates new rows from this layout id.
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CTDatabase dbCell = getItem(position);
        LinearLayout newView;
        // A fresh row is a LinearLayout holding the inflated layout. Recycled rows are cast back
        // to LinearLayout, which works because every row this adapter creates is one.
        if (convertView == null) {
            newView = new LinearLayout(getContext());
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(resource, newView, true);

        } else {
            newView = (LinearLayout) convertView;
        }
        // The row layout must contain views with these three ids, or findViewById returns null and
        // the setText calls below fail.
        TextView databaseName = (TextView) newView.findViewById(R.id.databaseName);
        TextView databaseDescription = (TextView) newView.findViewById(R.id.databaseDescription);
        TextView databaseSubjects = (TextView) newView.findViewById(R.id.databaseSubjects);

        databaseName.setText(dbCell.databaseName);
        databaseDescription.setText(dbCell.databaseDescription);
        databaseSubjects.setText(dbCell.databaseSubject);

        return newView;
    }

}
