/*
 * Shows a list of new catalog titles. On creation it sends one GET request through the shared
 * Volley queue, turns each entry of the response's HitlistTitleInfo array into a CTSearchResult
 * and appends it to searchResults. searchResultsAdapter is built over that same list, so it shows
 * whatever the response handler wrote once it is notified. Depending on the outcome, the handlers
 * call didReceiveResults, didFailWithoutResults or didFailWithError, and each of those cancels the
 * progress dialog opened at the end of onCreate. Tapping a row opens CTItemDetailsActivity with
 * the chosen result as JSON, and destroying the screen cancels the pending request.
 */
package com.pritetor.easthamilton;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pritetor.ctsearchmanager.CTCatalogServices;
import com.pritetor.ctsearchmanager.CTSearchResult;
import com.pritetor.ctutilities.CTConfigurationManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewItemsListActivity extends CTBaseActivity
        implements CTCatalogServices.CTCatalogServicesSearchListener {
    ListView listView;
    Button btnSearch;
    EditText txtSearchTerms;
    CTCatalogServices catalogServicesManager;
    CTSearchResultsAdapter searchResultsAdapter;
    /**
     * Backing list for both the JSON parser and the adapter; rows are looked up here by position
     * on click, so it must stay the same instance the adapter was built with.
     */
    private List<CTSearchResult> searchResults;
    /**
     * Taken from the MATERIAL extra, or "" when the intent carries no extras.
     */
    protected String materialCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view is set and the stub filled with layout_new before super.onCreate and
        // before the findViewById calls below, so the list, button and text field exist when they
        // are looked up.
        setContentView(R.layout.activity_main);
        screenName ="NEW AND ON ORDER";

        ViewStub stub = (ViewStub) findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_new);
        stub.inflate();

        super.onCreate(savedInstanceState);
        searchResults = new ArrayList<>();

        listView = (ListView) findViewById(R.id.listView);
        btnSearch = (Button) findViewById(R.id.btnSearch);
        txtSearchTerms = (EditText) findViewById(R.id.txtSearchTerms);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // position indexes searchResults directly because the adapter was built over this
                // same list.
                final CTSearchResult selectedItem = searchResults.get(position);

                Intent i = new Intent(getApplicationContext(), CTItemDetailsActivity.class);
                // The result travels as a Gson JSON string under the ITEM key, so the receiving
                // screen has to deserialize it into the same field layout.
                i.putExtra("ITEM", new Gson().toJson(selectedItem));
                startActivity(i);
            }
        });

        Bundle b = getIntent().getExtras();
        if (b != null) {
            materialCode = b.getString("MATERIAL");
        } else {
            materialCode = "";
        }

        // Created here but attached to listView only in didReceiveResults, so the list shows
        // nothing until results arrive.
        searchResultsAdapter = new CTSearchResultsAdapter(NewItemsListActivity.this, R.layout.cell_item, searchResults);

        RequestQueue queue = CTConfigurationManager.sharedRequestQueue(this);
        // Asks for at most 200 entries in JSON form.
        String url ="https://sdws03.sirsidynix.net/example_ilsws/rest/standard/searchInfoDesk?clientID=YOUR_CLIENT_ID&customInfoDesk=NEWITEMS&json=true&limit=200";
        Log.d("WSUrl", url);
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("performRequestSearch", response);
                        try {
                            // Clearing first keeps a delivered response from being appended to
                            // rows from an earlier one.
                            searchResults.clear();

                            JSONObject referenceNode = new JSONObject(response);

                            // getJSONArray throws if the key is missing, which lands in the catch
                            // below and reports an error rather than an empty result.
                            JSONArray titleInfoArray = referenceNode.getJSONArray("HitlistTitleInfo");

                            for (int i = 0; i < titleInfoArray.length(); i++) {
                                JSONObject returnedDic = titleInfoArray.getJSONObject(i);
                                CTSearchResult searchObject = new CTSearchResult();

                                // getString throws on a missing title, titleID, author,
                                // materialType or callNumber, so one incomplete entry fails the
                                // whole response instead of being skipped.
                                searchObject.title = returnedDic.getString("title");
                                searchObject.recordId = returnedDic.getString("titleID");
                                searchObject.author = returnedDic.getString("author");
                                searchObject.material = returnedDic.getString("materialType");
                                searchObject.publisher = "";
                                searchObject.location = "";
                                searchObject.callNumber = returnedDic.getString("callNumber");
                                searchObject.reserveId = "";
                                searchObject.link = "";
                                // a title may lack an ISBN, a UPC or an edition
                                JSONArray isbnArray = returnedDic.optJSONArray("ISBN");
                                // optJSONArray gives null for an absent or non-array value, and
                                // optString(0) gives "" for an empty array; ISBN ["123","456"]
                                // keeps only "123".
                                searchObject.isbn = isbnArray == null ? "" : isbnArray.optString(0);
                                JSONArray upcArray = returnedDic.optJSONArray("UPC");
                                searchObject.upc = upcArray == null ? "" : upcArray.optString(0);
                                // optString returns "" when edition is absent.
                                searchObject.edition = returnedDic.optString("edition");
                                // The cover URL embeds whatever upc and isbn hold, so a title with
                                // neither still gets a URL, with both parameters left blank.
                                searchObject.coverImage =
                                        "http://www.syndetics.com/index.aspx?type=xw12&client=SYNDETICS_CLIENT_ID&upc=" +
                                                searchObject.upc +
                                                "&oclc=&isbn=" +
                                                searchObject.isbn +
                                                "/MC.GIF";
                                searchObject.isDigital = false;
                                searchObject.isRequestable = true;

                                searchResults.add(searchObject);
                            }

                            // A response with an empty HitlistTitleInfo array parses without error
                            // but leaves the list empty, which is reported as no results rather
                            // than as an error.
                            if (searchResults.isEmpty()) {
                                didFailWithoutResults();
                            } else {
                                didReceiveResults(searchResults);
                            }

                        } catch (Exception e) {
                            Log.e("performRequestEvents", e.toString());
                            // Status 200 is passed because the HTTP request itself succeeded; only
                            // parsing or the result callbacks inside the try failed.
                            didFailWithError(e.toString(), 200);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try
                {
                    // networkResponse is null when no HTTP response came back, as on a timeout;
                    // the dereference below then throws and the catch reports "Unknown Error" with
                    // status 0.
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse.data != null) {
                        String jsonError =  new String(networkResponse.data, "UTF-8");
                        // The response body, decoded as UTF-8, is passed on as the message
                        // together with the HTTP status.
                        didFailWithError(jsonError, error.networkResponse.statusCode);
                    }
                } catch(Exception e){
                    e.printStackTrace();
                    didFailWithError("Unknown Error", 0);
                }
            }
        });

        // Set request parameters
        int socketTimeout = 29000;//29 seconds
        // One retry with the default backoff multiplier of 1: the first attempt waits 29 s and the
        // retry 58 s, since Volley adds timeout × multiplier to the timeout before retrying.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        // The tag lets onDestroy cancel the requests tagged with this activity through
        // cancelAll(this), and cancelled requests deliver no callbacks.
        stringRequest.setTag(this);
        // Add the request to the RequestQueue.
        queue.add(stringRequest);

        // pDialog is assigned before any response callback can use it, because Volley delivers
        // responses on the main thread, which is busy in onCreate until it returns.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Searching...");
        pDialog.show();

    }

    @Override
    protected void onDestroy() {
        // Drop the pending search and its progress dialog with the screen
        CTConfigurationManager.sharedRequestQueue(this).cancelAll(this);
        pDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void didFailWithError(String errorMsg, int statusCode) {
        // The progress dialog is cancelled first so it does not stay up behind the error alert.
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
    public void didFailWithoutResults(){
        // The empty-result case closes the progress dialog the same way before showing its own
        // alert.
        pDialog.cancel();

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle("No Results")
                .setMessage("We could not find any results.")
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
    public void didReceiveResults(List<CTSearchResult> resultList){
        pDialog.cancel();
        // resultList is the same searchResults instance the adapter wraps, so notifying and
        // attaching the adapter is enough to show the parsed rows.
        searchResultsAdapter.notifyDataSetChanged();
        listView.setAdapter(searchResultsAdapter);
        searchResultsAdapter.notifyDataSetChanged();
    }
}
