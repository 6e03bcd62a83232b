/*
 * Adapter that shows one row per patron account, built from the layout id passed in. Each row
 * shows the account's name, expiration date, barcode and home library. A recycled row is reused as
 * is, with only its text and tag replaced. Each row's remove button is tagged with the row
 * position, which CTAccountListingActivity.removeAccount reads to find the account.
 */
package com.pritetor.easthamilton;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritetor.ctaccountsmanager.CTPatronAccount;

import java.util.List;

public class CTAccountListingAdapter extends ArrayAdapter<CTPatronAccount> {
    int resource;
    String response;
    Context context;

    //Initialize adapter
    public CTAccountListingAdapter(Context context, int resource, List<CTPatronAccount> items) {
        super(context, resource, items);
        this.resource=resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        //Get the current account
        CTPatronAccount patronAccount= getItem(position);

        //Inflate the view
        if(convertView==null){

            LinearLayout newView = new LinearLayout(getContext());
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Wraps the inflated cell in a new LinearLayout; a recycled convertView already has
            // this structure and skips this step.
            inflater.inflate(resource, newView, true);
            convertView=newView;
        }


        TextView patronName = (TextView) convertView.findViewById(R.id.patronName);
        TextView patronExpiration = (TextView) convertView.findViewById(R.id.patronExpiration);
        TextView patronBarcode = (TextView) convertView.findViewById(R.id.patronBarcode);
        TextView patronHomeLibrary = (TextView) convertView.findViewById(R.id.patronHomeLibrary);
        LinearLayout btnRemove = (LinearLayout) convertView.findViewById(R.id.btnRemove);


        patronName.setText(patronAccount.name);

        String expires = "Expires: " + patronAccount.expirationDate;
        patronExpiration.setText(expires);

        String barcode = "Barcode: " + patronAccount.barcode;
        patronBarcode.setText(barcode);

        String homeLibrary = "Home Library: " + patronAccount.homeLibrary;
        patronHomeLibrary.setText(homeLibrary);

        // Set again on every call, so a recycled row's button always holds its current position.
        btnRemove.setTag(position);

        return convertView;
    }
}
