/*
 * Runs a catalog search for the typed terms through CTCatalogServices, optionally filtered by a
 * material code passed in the launching intent, and lists the hits; tapping a hit opens
 * CTItemDetailsActivity with that result as JSON. onCreate must run before onSearch, because it
 * builds the services manager, registers this activity as its search listener and builds the
 * adapter over the manager's cached results. onSearch opens a progress dialog that either listener
 * callback closes, then shows a no-results alert or attaches the adapter.
 */
package com.pritetor.easthamilton;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.pritetor.ctsearchmanager.CTCatalogServices;
import com.pritetor.ctsearchmanager.CTSearchResult;
import com.google.gson.Gson;

import java.util.List;

public class CTSearchCatalogActivity extends CTBaseActivity implements CTCatalogServices.CTCatalogServicesSearchListener {
    ListView listView;
    EditText txtSearchTerms;
    CTCatalogServices catalogServicesManager;
    CTSearchResultsAdapter searchResultsAdapter;
    protected String materialCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The stub layout is inflated before super.onCreate, so the views of both layouts already
        // exist when the base class runs.
        setContentView(R.layout.activity_main);
        screenName = "SEARCH CATALOG";

        ViewStub stub = (ViewStub) findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_searchcatalog);
        stub.inflate();

        super.onCreate(savedInstanceState);

        listView = (ListView) findViewById(R.id.listView);
        txtSearchTerms = (EditText) findViewById(R.id.txtSearchTerms);

        // Both a missing extras bundle and a missing MATERIAL key leave materialCode as the empty
        // string, which onSearch then passes on as the material filter.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            materialCode = b.getString("MATERIAL", "");
        } else {
            materialCode = "";
        }

        catalogServicesManager = new CTCatalogServices(this);
        catalogServicesManager.setAPIVersion(mApiVersion, currentLibrary.code);
        catalogServicesManager.catalogServicesSearchListener = this;
        // The adapter wraps the manager's cached list, not the list handed to didReceiveResults,
        // so both the rows and the click handler read from the same data.
        searchResultsAdapter = new CTSearchResultsAdapter(this, R.layout.cell_item, catalogServicesManager.getCachedSearchResults());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getApplicationContext(), CTItemDetailsActivity.class);
                // position indexes the cached list directly; this matches the row only because the
                // adapter shows that same list.
                i.putExtra("ITEM", new Gson().toJson(catalogServicesManager.getCachedSearchResults().get(position)));
                startActivity(i);
            }
        });
    }

    public void onSearch(View view) {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Searching");
        pDialog.show();
        catalogServicesManager.executeWithSearchQuery(txtSearchTerms.getText().toString(), materialCode, "");
    }

    @Override
    public void didFailWithoutResults() {
        // pDialog is the dialog that onSearch created, so this callback depends on a search having
        // been started.
        pDialog.cancel();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Results");
        builder.setMessage("We could not find any results.");
        builder.setPositiveButton("Close", null);
        builder.show();
    }

    @Override
    public void didReceiveResults(List<CTSearchResult> results) {
        pDialog.cancel();
        // Setting the adapter shows whatever the manager has cached, since the adapter was built
        // over that list in onCreate.
        listView.setAdapter(searchResultsAdapter);
    }
}
