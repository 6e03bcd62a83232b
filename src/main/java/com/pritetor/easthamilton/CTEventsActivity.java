/*
 * Lists library events and searches them by text and branch. CTEventManager fetches events for the
 * search text and chosenLibrary, and its cached list backs the adapter. didReceiveEvents attaches
 * and refreshes the adapter when results arrive. Tapping a row serializes that cached event to
 * JSON and opens the details screen. The branch picker sets chosenLibrary and reruns the search,
 * and the keyboard's Done action also searches.
 */
package com.pritetor.easthamilton;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritetor.cteventsmanager.CTEvent;
import com.pritetor.cteventsmanager.CTEventManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.util.List;

public class CTEventsActivity extends CTBaseActivity implements CTEventManager.CTEventsListener{
    CTEventsAdapter eventsAdapter;
    CTEventManager eventManager;
    ListView listView;
    Button btnSearch;
    EditText txtSearchTerms;
    /**
     * An empty string means all branches. This value is passed on every search.
     */
    String chosenLibrary = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        screenName = "EVENTS";
        ViewStub viewStub = (ViewStub) findViewById(R.id.includeLayout);
        viewStub.setLayoutResource(R.layout.layout_events);
        viewStub.inflate();
        super.onCreate(savedInstanceState);
        listView = (ListView)findViewById(R.id.listView);
        btnSearch = (Button)findViewById(R.id.btnSearch);
        txtSearchTerms = (EditText)findViewById(R.id.txtSearchTerms);
        eventManager = new CTEventManager(this);
        eventManager.setAPIVersion(mApiVersion, currentLibrary.code);
        eventManager.eventsListener = this;
        // The adapter is built once on the list from getCachedEvents() and never given another.
        // didReceiveEvents ignores its argument, so new results appear only through that list.
        eventsAdapter = new CTEventsAdapter(this, R.layout.cell_event, eventManager.getCachedEvents());

        txtSearchTerms.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSearch(v);
                }
                // Returning false lets the system's default handling of the editor action still
                // run.
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the cached list directly, which matches the rows because
                // the adapter reads the same list.
                CTEvent chosenEvent = eventManager.getCachedEvents().get(position);
                Intent goToEventDetails = new Intent(getApplicationContext(), CTEventDetailsActivity.class);
                Gson gson = new Gson();
                String eventJSONString = gson.toJson(chosenEvent);
                goToEventDetails.putExtra("CHOSENEVENT", eventJSONString);
                startActivity(goToEventDetails);
            }
        });
        // Searches at launch with the current text and chosenLibrary, which is empty, meaning all
        // branches.
        onSearch(null);

        // Set screen name.
        gaTracker.setScreenName("EVENTS");
        // Send a screen view.
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The view argument is not read, so callers pass null. Each call replaces pDialog with a new
     * dialog and logs the query text to analytics before fetching.
     */
    public void onSearch(View view){
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading");
        pDialog.show();
        Bundle bundle = new Bundle();
        bundle.putString("name", "Event Search");
        bundle.putString("event_query", txtSearchTerms.getText().toString());
        mFirebaseAnalytics.logEvent("event_search", bundle);
        eventManager.executeWithQueryAndLibrary(txtSearchTerms.getText().toString(), chosenLibrary);
    }

    public void limitBranch(View view){

        // Option indices match the switch cases below. Index 0 maps to an empty chosenLibrary, and
        // every other index maps to its own label, so both must change together.
        final CharSequence[] options = {"All branches","Allentown","Atlantic Highlands","Colts Neck","Eastern Branch","Hazlet","Headquarters","Holmdel","Howell","Marlboro","Ocean Township","Oceanport","Wall Township","West Long Branch"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Limit by Branch:");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Each case sets chosenLibrary to the option at the same index. For example, item
                // 5 selects the sixth label.
                switch (item) {
                    case 0:
                        chosenLibrary = "";
                        break;
                    case 1:
                        chosenLibrary = "Allentown";
                        break;
                    case 2:
                        chosenLibrary = "Atlantic Highlands";
                        break;
                    case 3:
                        chosenLibrary = "Colts Neck";
                        break;
                    case 4:
                        chosenLibrary = "Eastern Branch";
                        break;
                    case 5:
                        chosenLibrary = "Hazlet";
                        break;
                    case 6:
                        chosenLibrary = "Headquarters";
                        break;
                    case 7:
                        chosenLibrary = "Holmdel";
                        break;
                    case 8:
                        chosenLibrary = "Howell";
                        break;
                    case 9:
                        chosenLibrary = "Marlboro";
                        break;
                    case 10:
                        chosenLibrary = "Ocean Township";
                        break;
                    case 11:
                        chosenLibrary = "Oceanport";
                        break;
                    case 12:
                        chosenLibrary = "Wall Township";
                        break;
                    case 13:
                        chosenLibrary = "West Long Branch";
                        break;

                }
                // Any choice reruns the search with the current text and the new branch.
                onSearch(null);
            }
        });
        builder.show();
    }

    @Override
    public void didFailWithError(String errorMessage, int statusCode){
        // Closes the loading dialog from onSearch and shows a fixed error message. errorMessage
        // and statusCode are not displayed.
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
    public void didReceiveEvents(List<CTEvent> events) {
        pDialog.cancel();
        eventsAdapter.notifyDataSetChanged();
        listView.setAdapter(eventsAdapter);
        eventsAdapter.notifyDataSetChanged();
    }
}
