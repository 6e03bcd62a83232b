/*
 * Adapter that shows a mixed list of hold and checkout items, choosing each row's cell layout by
 * the item's runtime type. Every getView call builds a new row from cell_hold or cell_checkout and
 * fills its title and status labels. It tints the row background to flag ready, frozen or overdue
 * items. Titles longer than 150 characters are cut to 150 and followed by an ellipsis.
 */
package com.pritetor.easthamilton;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritetor.ctaccountsmanager.CTCheckoutItem;
import com.pritetor.ctaccountsmanager.CTHoldItem;

import java.util.List;

public class CTAccountItemsAdapter extends ArrayAdapter<Object> {
    /**
     * Stored, but rows choose their own layout by item type instead of using this id.
     */
    int resource;
    String response;
    Context context;

    //Initialize adapter
    public CTAccountItemsAdapter(Context context, int resource, List<Object> items) {
        super(context, resource, items);
        this.resource=resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        //Get the current item
        Object object= getItem(position);

        //Inflate the view
        if(convertView==null){

            // A new LinearLayout wraps the inflated cell; attachToRoot is true, so the cell
            // becomes its child.
            LinearLayout newView = new LinearLayout(getContext());
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (object instanceof CTHoldItem){
                inflater.inflate(R.layout.cell_hold, newView, true);
            }else if (object instanceof CTCheckoutItem){
                inflater.inflate(R.layout.cell_checkout, newView, true);

            }

            convertView=newView;
        }
        else{

            // A recycled row is replaced rather than reused, so a row first inflated for a hold
            // never shows a checkout.
            LinearLayout newView = new LinearLayout(getContext());
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            if (object instanceof CTHoldItem){
                inflater.inflate(R.layout.cell_hold, newView, true);
            }else if (object instanceof CTCheckoutItem){
                inflater.inflate(R.layout.cell_checkout, newView, true);

            }

            convertView=newView;

        }

        TextView lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
        TextView lblStatus = (TextView) convertView.findViewById(R.id.lblStatus);

        LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.mainLayout);

        // Any item that is not a CTHoldItem is cast to CTCheckoutItem, so the list must hold only
        // these two types.
        if (object instanceof CTHoldItem){

            CTHoldItem holdItem = (CTHoldItem) object;
            // For example, a 200-character title shows its first 150 characters plus "...", 153 in
            // all; titles of 150 characters or fewer show unchanged.
            String titleString =  holdItem.title.length() > 150 ? holdItem.title.substring(0,150) + "..." : holdItem.title;
            lblTitle.setText(titleString);

            String statusString =  holdItem.status + "-- Pickup At: " + holdItem.pickupLocation;
            lblStatus.setText(statusString);

            if (holdItem.isReady){
                mainLayout.setBackgroundColor(Color.parseColor("#c6ffa1"));
            }

            // Checked after isReady, so an item that is both ready and frozen shows the frozen
            // color.
            if (holdItem.isFrozen){
                mainLayout.setBackgroundColor(Color.parseColor("#cfdeff"));
            }

        }else{

            CTCheckoutItem checkoutItem = (CTCheckoutItem) object;
            String titleString =  checkoutItem.title.length() > 150 ? checkoutItem.title.substring(0,150) + "..." : checkoutItem.title;
            lblTitle.setText(titleString);

            String statusString =  checkoutItem.dueDate ;
            lblStatus.setText(statusString);

            // Rows that are not overdue keep the cell layout's own background.
            if (checkoutItem.isOverdue){
                mainLayout.setBackgroundColor(Color.parseColor("#FFB2B2"));
            }
        }

        return convertView;
    }
}
