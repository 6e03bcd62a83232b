/*
 * Lets a patron choose which event notification types to receive. The available types come from
 * the eventNotificationPreferences array in the configured library information. On start, the
 * patron's saved choices are fetched by barcode through CTEventManager and added to
 * selectedNotificationTypes. The adapter holds that same list to decide which rows get a check
 * mark. Row taps toggle entries in the list, and savePreferences sends the whole list back. Each
 * manager callback closes the progress dialog opened before its request and shows the outcome.
 */
package com.pritetor.easthamilton;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.cteventsmanager.CTEventManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CTEventNotificationsActivity extends CTBaseActivity implements CTEventManager.CTEventNotificationsListener{
    CTEventNotificationsAdapter notificationsAdapter;
    CTEventManager eventManager;
    ListView listView;
    protected JSONArray eventNotificationTypes;
    CTPatronAccount chosenPatron;
    /**
     * The adapter receives this exact list instance. Taps and fetched preferences change it in
     * place, and the adapter reads it on the next redraw, so it must not be replaced.
     */
    List<String> selectedNotificationTypes = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        screenName = "EVENT NOTIFICATIONS";
        ViewStub viewStub = (ViewStub) findViewById(R.id.includeLayout);
        viewStub.setLayoutResource(R.layout.layout_eventnotifications);
        viewStub.inflate();
        super.onCreate(savedInstanceState);
        try{
            eventNotificationTypes = configLibraryInformation.getJSONArray("eventNotificationPreferences");
        }
        catch(JSONException exc){
            // A missing or unreadable key leaves an empty array, so the list has no rows.
            eventNotificationTypes = new JSONArray();
        }
        listView = (ListView)findViewById(R.id.listView);
        Gson gson = new Gson();
        // This patron's barcode is the key for both fetching and saving preferences.
        chosenPatron = gson.fromJson(getIntent().getStringExtra("CHOSENACCOUNT"), CTPatronAccount.class);
        eventManager = new CTEventManager(this);
        eventManager.setAPIVersion(mApiVersion, currentLibrary.code);
        // The listener is set before onSearch runs at the end of onCreate, so the retrieval
        // callback reaches this activity.
        eventManager.notificationsListener = this;
        Log.e("Event preferences",eventNotificationTypes.toString());
        final List<String> eventNotificationTypeList = new ArrayList<String>();
        for (int i = 0;i<eventNotificationTypes.length();i++){
            try{
                // An entry that can't be read as a string is logged and skipped. Row positions can
                // then differ from indices in the JSON array.
                eventNotificationTypeList.add(eventNotificationTypes.getString(i));
            }catch(JSONException exc) {
                exc.printStackTrace();
            }
        }

        notificationsAdapter = new CTEventNotificationsAdapter(this, R.layout.cell_notification, eventNotificationTypeList, selectedNotificationTypes);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //if this event needs to be checked on or off, as determined by if it is already contained in the list.
                if(!selectedNotificationTypes.contains(eventNotificationTypeList.get(position))){
                    selectedNotificationTypes.add(eventNotificationTypeList.get(position));
                    Log.e("Notification","check");
                }
                else{
                    selectedNotificationTypes.remove(eventNotificationTypeList.get(position));
                    Log.e("Notification","uncheck");
                }
                Log.e("PREFERENCES",selectedNotificationTypes.toString());
                notificationsAdapter.notifyDataSetChanged();//update page
            }
        });
        onSearch();
    }

    public void onSearch(){
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading");
        pDialog.show();
        // The list gets its adapter only when preferences arrive, so rows stay blank until
        // didReceiveNotificationPreferences runs.
        eventManager.retrieveEventNotificationPreferences(chosenPatron.barcode);
    }

    public void savePreferences(View view){
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Saving");
        pDialog.show();
        // Sends whatever is selected at the moment of the tap, as a full list, under this patron's
        // barcode.
        eventManager.saveEventNotificationPreferences(chosenPatron.barcode,selectedNotificationTypes);
    }

    @Override
    public void didFailWithError(String errorMessage, int statusCode){
        // Closes the current progress dialog and shows a fixed message. errorMessage and
        // statusCode are not displayed.
        pDialog.cancel();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error")
                .setMessage("There was an error retrieving events. Please try again later.")
                .setCancelable(true)
                .setPositiveButton("Close",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void didReceiveNotificationPreferences(JSONArray preferences) {
        pDialog.cancel();
        for(int i=0;i<preferences.length();i++){
            try {
                // Received entries are appended to the shared selection without clearing it first.
                selectedNotificationTypes.add(preferences.getString(i));
            }catch(JSONException exc){
                exc.printStackTrace();
            }
        }
        notificationsAdapter.notifyDataSetChanged();
        // The adapter is notified both before and after being attached, so the rows show the
        // merged selection.
        listView.setAdapter(notificationsAdapter);
        notificationsAdapter.notifyDataSetChanged();
    }

    @Override
    public void didSaveEventPreferences(Boolean success){

        pDialog.cancel();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // success only chooses the title and message. Both dialogs are cancelable and offer a
        // Close button that dismisses them.
        if(success){
            builder.setTitle("Preferences Saved")
                    .setMessage("Your preferences have been updated. As new library events are added to the calendar, your device will receive notifications about them based on your choices.")
                    .setCancelable(true)
                    .setPositiveButton("Close",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        else{
            builder.setTitle("Preferences Not Saved")
                    .setMessage("There was an error saving your preferences. Please try again later.")
                    .setCancelable(true)
                    .setPositiveButton("Close",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
}
