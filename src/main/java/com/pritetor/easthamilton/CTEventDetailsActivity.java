/*
 * Shows one event's title, summary, date and time, decoded from the JSON string in the CHOSENEVENT
 * extra. Two button handlers act on the stored chosenEvent. registerOnline opens the event's link
 * in whatever app handles it. onAddToCalendar fills a calendar edit intent from the event's
 * iCal-style start and end stamps. Each action is logged to both analytics services.
 */
package com.pritetor.easthamilton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.pritetor.cteventsmanager.CTEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CTEventDetailsActivity extends CTBaseActivity {
    CTEvent chosenEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        screenName = "EVENT DETAILS";
        ViewStub viewStub = (ViewStub) findViewById(R.id.includeLayout);
        viewStub.setLayoutResource(R.layout.layout_eventdetails);
        viewStub.inflate();
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        Gson gson = new Gson();
        // Both button handlers read chosenEvent, so they depend on onCreate having decoded it.
        chosenEvent = gson.fromJson(extras.getString("CHOSENEVENT"), CTEvent.class);
        TextView txtTitle = (TextView)findViewById(R.id.eventTitle);
        TextView txtDetails = (TextView)findViewById(R.id.eventDetails);
        TextView txtDate = (TextView)findViewById(R.id.eventDate);
        TextView txtTime = (TextView)findViewById(R.id.eventTime);
        txtTitle.setText(chosenEvent.title);
        txtDetails.setText(chosenEvent.summary);
        txtDate.setText(chosenEvent.date);
        txtTime.setText(chosenEvent.time);

        // Set screen name.
        gaTracker.setScreenName("EVENT DETAILS");
        // Send a screen view.
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void registerOnline(View view)
    {
        // ACTION_VIEW on the parsed link lets the system choose the app, typically a browser for a
        // web address.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(chosenEvent.link));
        startActivity(intent);
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button Press")
                .setAction("View Event Online")
                .build());
        Bundle bundle = new Bundle();
        bundle.putString("name", "View Event Online");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
    }

    public void onAddToCalendar(View view)
    {

        Bundle bundle = new Bundle();
        bundle.putString("name", "Add to Calendar");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);

        Calendar cal = Calendar.getInstance();
        Intent intent = new Intent(Intent.ACTION_EDIT);
        // This MIME type targets the calendar's event editor. beginTime, endTime, allDay, title,
        // description and eventLocation are the extra keys that editor reads.
        intent.setType("vnd.android.cursor.item/event");
        // Stamps must be eight date digits, a literal T, then six time digits. They are parsed in
        // the device's default time zone.
        SimpleDateFormat eventDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");

        // Start defaults to the current moment, so an unparseable start stamp still gives the
        // editor a begin time.
        Date start = new Date();
        try {
            start = eventDateFormat.parse(chosenEvent.iCalStart);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        intent.putExtra("beginTime", start.getTime());
        intent.putExtra("allDay", false);
        Date end;
        try {
            end = eventDateFormat.parse(chosenEvent.iCalEnd);
            intent.putExtra("endTime", end.getTime());
            intent.putExtra("title", chosenEvent.title);
            intent.putExtra("description", chosenEvent.summary);
            // The location is shown as "location - library", joining the two fields with a spaced
            // hyphen.
            intent.putExtra("eventLocation", chosenEvent.location+" - "+chosenEvent.library);
            startActivity(intent);
        }
        catch (ParseException e) {
            // End time could not be parsed: assume the event lasts 45 minutes
            e.printStackTrace();
            // 2700000 ms is 45 × 60 × 1000. A start at 18:00 therefore gets an end of 18:45.
            end = new Date(start.getTime()+2700000L);
            intent.putExtra("endTime", end.getTime());
            intent.putExtra("title", chosenEvent.title);
            intent.putExtra("description", chosenEvent.summary);
            intent.putExtra("eventLocation", chosenEvent.location+" - "+chosenEvent.library);
            startActivity(intent);
        }
        catch (Exception e)
        {
            final CharSequence[] options = {"Close"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Unable to Store Event. Do you have a calendar installed?");
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                }
            });
            builder.show();
        }
        // This tracker event is sent after either path, including after the error dialog.
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button Press")
                .setAction("Add to Calendar")
                .build());
    }
}
