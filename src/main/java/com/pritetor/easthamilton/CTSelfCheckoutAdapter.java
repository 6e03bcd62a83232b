/*
 * Renders each checkout result Bundle from the self-checkout screen as a list row. A successful
 * entry shows its title and due date on white, and a failed one shows "Unable to Checkout" and the
 * scanned barcode on light red. It reads the keys "success", "title", "dueDate" and "barcode".
 */
package com.pritetor.easthamilton;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class CTSelfCheckoutAdapter extends ArrayAdapter<Bundle> {

    Context context;
    String response;
    final int resource;

    public CTSelfCheckoutAdapter(Context context, int resource, List<Bundle> items) {
            super(context, resource, items);
            this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Bundle checkout = getItem(position);

        LinearLayout cellView;

        // check to see if view is available
        if (convertView == null) {
                // A new row wraps the inflated layout in a LinearLayout, matching the cast applied
                // to recycled rows.
                cellView = new LinearLayout(getContext());

                // inflate the layout
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(resource, cellView, true);

        } else {
            cellView = (LinearLayout) convertView;
        }

        // get TextViews
        TextView lblTitle = (TextView)cellView.findViewById(R.id.checkoutTitle);
        TextView lblDueDate = (TextView)cellView.findViewById(R.id.checkoutDueDate);

        // getBoolean returns false for a missing key, so a Bundle without "success" is shown as a
        // failed checkout.
        if (checkout.getBoolean("success") ) {
            lblTitle.setText(checkout.getString("title"));
            lblDueDate.setText(checkout.getString("dueDate"));

            // The background is set in both branches because a recycled row keeps the colour of
            // the entry it showed before.
            cellView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            cellView.setBackgroundColor(Color.parseColor("#FFB2B2"));

            lblTitle.setText("Unable to Checkout");
            lblDueDate.setText(checkout.getString("barcode"));
        }

        return cellView;
    }
}
