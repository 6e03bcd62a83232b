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

        Bundle i = getItem(position);

        LinearLayout todoView;

        // check to see if view is available
        if (convertView == null) {
                todoView = new LinearLayout(getContext());

                // inflate the layout
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(resource, todoView, true);

        } else {
            todoView = (LinearLayout) convertView;
        }

        // get TextViews
        TextView lblTitle = (TextView)todoView.findViewById(R.id.checkoutTitle);
        TextView lblDueDate = (TextView)todoView.findViewById(R.id.checkoutDueDate);

        if (i.getBoolean("success") ) {
            lblTitle.setText(i.getString("title"));
            lblDueDate.setText(i.getString("dueDate"));

            todoView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            todoView.setBackgroundColor(Color.parseColor("#FFB2B2"));

            lblTitle.setText("Unable to Checkout");
            lblDueDate.setText(i.getString("barcode"));
        }

        return todoView;
    }
}
