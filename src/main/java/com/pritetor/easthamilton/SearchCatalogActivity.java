/*
 * Runs catalog searches for one material type on top of CTSearchCatalogActivity, using fields it
 * inherits from it (materialCode, txtSearchTerms, catalogServicesManager, the adapter, list and
 * progress dialog). onCreate reads the MATERIAL and searchterm extras, titles the screen after the
 * material, and starts a search at once when a term was passed or the material is New and On
 * Order. onSearch checks the terms, logs an analytics event and hands the query to
 * catalogServicesManager. The results come back through the didReceiveResults and didFailWithError
 * overrides.
 */
package com.pritetor.easthamilton;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.pritetor.ctsearchmanager.CTSearchResult;

import java.util.List;

public class SearchCatalogActivity extends CTSearchCatalogActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();

        if (b != null) {
            materialCode = b.getString("MATERIAL");
            // Both launchers in SearchMenuActivity put MATERIAL, either a view's tag or "", so a
            // plain text search from the menu gets the title "SEARCH ".
            screenName = "SEARCH " + materialCode.toUpperCase();
            lblTopTitle.setText("SEARCH " + materialCode.toUpperCase());
            try {
                // The "" default covers launches by material only, which carry no searchterm and
                // so wait for the user to search.
                String searchTerm = b.getString("searchterm", "");
                txtSearchTerms.setText(searchTerm);

                if (searchTerm.length() > 0) {
                    onSearch(null);
                }

                // New and On Order is matched ignoring case and searched with empty terms, the one
                // case onSearch lets through without text.
                if (materialCode.equalsIgnoreCase("New and On Order")) {
                    txtSearchTerms.setText("");
                    onSearch(null);
                }
            } catch (Exception e){
                Log.e("Error", e.toString());
            }

            Log.e("MAT", materialCode);
        }
    }

    @Override
    public void onSearch(View view){
        // Empty text is rejected unless the material is New and On Order; for example, material
        // Books with empty text shows the alert and sends no request.
        if (txtSearchTerms.getText().toString().length() == 0 &&
                !materialCode.equalsIgnoreCase("New and On Order")) {
            // 1. Instantiate an AlertDialog.Builder with its constructor
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // 2. Chain together various setter methods to set the dialog characteristics
            builder.setTitle("No Search Terms")
                    .setMessage("You must enter search terms.")
                    .setCancelable(true)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User clicked Close button
                                    dialog.cancel();
                                }
                            }
                    );

            // 3. Get the AlertDialog from create()
            AlertDialog dialog = builder.create();

            dialog.show();
        } else {
            // A new progress dialog is made for each accepted search, and the callbacks below
            // cancel it when the search ends.
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Searching");
            pDialog.show();

            Bundle analyticsParams = new Bundle();
            analyticsParams.putString("name", "Search Catalog");
            analyticsParams.putString("search_type", materialCode);
            analyticsParams.putString("search_query", txtSearchTerms.getText().toString());
            mFirebaseAnalytics.logEvent("user_interaction", analyticsParams);

            // The search runs asynchronously; its outcome arrives through the listener overrides
            // below rather than as a return value.
            catalogServicesManager.executeWithSearchQuery(txtSearchTerms.getText().toString(),
                    materialCode, "");
        }
    }

    @Override
    public void didFailWithError(String errorMsg, int statusCode) {
        pDialog.cancel();

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle("Error")
                .setMessage("There was an error retrieving results. Please try again later.")
                .setCancelable(true)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked Close button
                                dialog.cancel();
                            }
                        }
                );

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();

        dialog.show();

    }

    @Override
    public void didReceiveResults(List<CTSearchResult> resultList) {
        // Relies on onSearch having created pDialog before the search started.
        pDialog.cancel();
        searchResultsAdapter.notifyDataSetChanged();
        listView.setAdapter(searchResultsAdapter);
        searchResultsAdapter.notifyDataSetChanged();
    }

}
