/*
 * Presents the search menu and turns the user's choice into a launch of SearchCatalogActivity or
 * NewItemsListActivity. A typed query, sent by the keyboard's Done action or by onSearch, opens
 * the catalog search with MATERIAL "" and the text as searchterm, which makes that screen search
 * at once. A material button passes its view tag as MATERIAL with no term. Both search launches
 * first log a user_interaction analytics event.
 */
package com.pritetor.easthamilton;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class SearchMenuActivity extends CTSearchMenuActivity {
    /**
     * Filled in onCreate once layout_searchmenu is inflated; onSearch reads it.
     */
    EditText txtSearchTerms;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout and stub are set up before super.onCreate so txtSearchTerms can be found right
        // after it.
        setContentView(R.layout.activity_main);
        screenName = "SEARCH CATALOG";

        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_searchmenu);
        stub.inflate();

        super.onCreate(savedInstanceState);

        txtSearchTerms = (EditText) findViewById(R.id.txtSearchTerms);
        txtSearchTerms.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            onSearch(v);
                        }
                        // Returning false leaves the action unconsumed, so the default
                        // editor-action handling still runs after the search starts.
                        return false;
                    }
                });

    }

    @Override
    public void onStartSearch(View view){
        String searchType = "";
        try {
            // A view without a tag makes getTag() return null, and the caught NullPointerException
            // leaves searchType as "", an unrestricted search.
            searchType = view.getTag().toString();
        } catch (NullPointerException e){
            searchType = "";
        }

        Bundle analyticsParams = new Bundle();
        analyticsParams.putString("name", "Start Search");
        analyticsParams.putString("search_type", searchType);
        mFirebaseAnalytics.logEvent("user_interaction", analyticsParams);

        Intent i = new Intent(this, SearchCatalogActivity.class);
        i.putExtra("MATERIAL", searchType);
        startActivity(i);
    }

    public void onNewItems(View view){
        // No extras are sent, so the new-items screen sets its materialCode to "".
        startActivity(new Intent(this, NewItemsListActivity.class));
    }

    public void onSearch(View view){
        // Only a completely empty field is rejected; text made only of spaces still launches a
        // search.
        if (txtSearchTerms.getText().length() < 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Invalid Search Terms");
            builder.setMessage("You have not entered any terms to search for.");
            builder.setPositiveButton("Close", null);
            builder.show();
        } else {

            Bundle analyticsParams = new Bundle();
            analyticsParams.putString("name", "Start Search");
            analyticsParams.putString("search_type", "Everything");
            mFirebaseAnalytics.logEvent("user_interaction", analyticsParams);

            Intent i = new Intent(this, SearchCatalogActivity.class);
            i.putExtra("searchterm", txtSearchTerms.getText().toString());
            // An empty MATERIAL with a non-empty searchterm makes SearchCatalogActivity run the
            // search as soon as it is created.
            i.putExtra("MATERIAL", "");
            startActivity(i);
        }
    }
}
