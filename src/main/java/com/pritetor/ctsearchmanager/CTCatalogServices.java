/*
 * Queries a library catalog web service over Volley for keyword searches, single ISBN lookups and
 * item detail HTML, and delivers each kind of result through its own listener interface. Callers
 * get the shared instance, call setAPIVersion, assign the listener for the request they will make,
 * and then start it. Each request method throws at once while the version or library code is
 * empty. Search terms live in parametersMap and are appended only to search URLs. Searches and
 * ISBN lookups both clear the one cached results list that getCachedSearchResults returns, and
 * each request allows 30 seconds for its first attempt.
 */
package com.pritetor.ctsearchmanager;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pritetor.ctutilities.CTConfigurationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CTCatalogServices {

    /**
     * Each listener serves one kind of request and is called without a check, so set the matching
     * one before starting that request.
     */
    public CTCatalogServicesSearchListener catalogServicesSearchListener;
    public CTCatalogServicesISBNLookupListener catalogServicesISBNLookupListener;
    public CTCatalogServicesItemDetailsListener catalogServicesItemDetailsListener;
    /**
     * One list kept for the life of the instance and refilled in place by searches; an ISBN lookup
     * clears it without adding its result.
     */
    private List<CTSearchResult> searchResults;
    /**
     * Holds search terms only; values are encoded when appended, keys are not, and HashMap order
     * decides their order in the URL.
     */
    private Map<String, String> parametersMap;

    private static CTCatalogServices catalogServices = null;
    private String mApiVersion;
    private String mLibraryCode;
    private Context mContext;

    /**
     * Shared failure callback. It receives the server's error body with its status, an exception
     * text with 200 for an unreadable 200 body, or "Unknown Error" with 0.
     */
    public interface CTCatalogServicesListener {
        public void didFailWithError(String errorString, int statusCode);
    }

    /**
     * didFailWithoutResults fires when the service reports a count of 0, in place of an empty
     * result list.
     */
    public interface CTCatalogServicesSearchListener extends CTCatalogServicesListener {
        public void didReceiveResults(List<CTSearchResult> results);
        public void didFailWithoutResults();
    }

    /**
     * lookupError fires with a fixed message when the service reports that no item matched.
     */
    public interface CTCatalogServicesISBNLookupListener extends CTCatalogServicesListener {
        public void didReceiveISBNResult(CTSearchResult result);
        public void lookupError(String errorMessage);
    }

    /**
     * Receives the html string from an item details response unchanged.
     */
    public interface CTCatalogServicesItemDetailsListener extends CTCatalogServicesListener {
        public void didReceiveItemDetails(String itemDetailsHTML);
    }

    public CTCatalogServices(Context context) {
        super();
        mContext = context;
        searchResults = new ArrayList<>();
        parametersMap = new HashMap<>();
    }

    /**
     * Returns the one shared instance, built on the first call; only the context from that first
     * call is kept.
     */
    public static CTCatalogServices sharedInstance(Context context) {
        if (catalogServices == null) {

            catalogServices = new CTCatalogServices(context);
        }
        return catalogServices;
    }

    /**
     * Required before any request; the version becomes a URL path segment and the code becomes the
     * code parameter.
     */
    public void setAPIVersion(String versionName, String libCode) {
        mApiVersion = versionName;
        mLibraryCode = libCode;
    }

    /**
     * Clears the map first, so material and scope from an earlier filtered search are not sent
     * with this one.
     */
    public void executeWithSearchQuery(String query) {
        parametersMap.clear();
        parametersMap.put("query", query);
        performRequest();
    }

    /**
     * Sets all three keys, so each replaces whatever an earlier search left.
     */
    public void executeWithSearchQuery(String query, String materialTypeCode, String scopeCode) {
        parametersMap.put("query", query);
        parametersMap.put("material", materialTypeCode);
        parametersMap.put("scope", scopeCode);
        performRequest();
    }

    /**
     * Returns the live list, which the next search or ISBN lookup clears; copy it to keep results.
     */
    public List<CTSearchResult> getCachedSearchResults() {
        return this.searchResults;
    }

    /**
     * Fetches detail HTML for one item id, which is encoded into the URL; search terms in
     * parametersMap are not added.
     */
    public void retrieveItemDetails(String itemID) {

        if (TextUtils.isEmpty(mApiVersion) || TextUtils.isEmpty(mLibraryCode)) {
            throw new IllegalArgumentException("API version or library code not set.");
        }

        RequestQueue queue = CTConfigurationManager.sharedRequestQueue(mContext);
        String url = "https://webservices.capiramobile.com/" + mApiVersion + "/search/details/?code=" + mLibraryCode + "&id=" + Uri.encode(itemID);

        Log.d("WSUrl", url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("retrieveItemDetails", response);
                        try {

                            JSONObject jsonResponse = new JSONObject(response);
                            // A missing html key or a body that isn't JSON throws here and is
                            // reported as a failure with status 200.
                            catalogServicesItemDetailsListener.didReceiveItemDetails(jsonResponse.getString("html"));

                        } catch (Exception e) {
                            Log.e("retrieveItemDetails", e.toString());
                            int statusCode = 200;
                            catalogServicesItemDetailsListener.didFailWithError(e.toString(), statusCode);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure that carries no network response ends in the catch and is reported as
                // "Unknown Error" with 0.
                try {
                    if (error.networkResponse.data != null) {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        catalogServicesItemDetailsListener.didFailWithError(body, error.networkResponse.statusCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    catalogServicesItemDetailsListener.didFailWithError("Unknown Error", 0);
                }
            }
        });
        // Volley's default retry count and backoff multiplier apply on top of the 30 second
        // initial timeout; each retry adds the timeout times the multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Runs a search with the current map; for example, query "cats & dogs" with scope 2 adds
     * &query=cats%20%26%20dogs and &scope=2, in either order.
     */
    private void performRequest() {
        if (TextUtils.isEmpty(mApiVersion) || TextUtils.isEmpty(mLibraryCode)) {
            throw new IllegalArgumentException("API version or library code not set.");
        }

        RequestQueue queue = CTConfigurationManager.sharedRequestQueue(mContext);
        String url = "https://webservices.capiramobile.com/" + mApiVersion + "/search/?code=" + mLibraryCode;

        for (String key : parametersMap.keySet()) {
            url += "&" + key + "=" + Uri.encode(parametersMap.get(key));
        }

        Log.d("WSUrl", url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("performRequestSearch", response);
                        try {
                            // Cleared before the count check, so a zero-count or failed response
                            // leaves the cached list empty or partly filled.
                            searchResults.clear();

                            JSONObject jsonResponse = new JSONObject(response);

                            // A count of 0 ends handling here without reading results; a missing
                            // count key throws and goes to the catch.
                            if (jsonResponse.getInt("count") == 0) {
                                catalogServicesSearchListener.didFailWithoutResults();
                                return;
                            }


                            // Each element of results becomes one CTSearchResult in response
                            // order; any missing string key throws and stops the loop.
                            JSONArray resultsArray = jsonResponse.getJSONArray("results");

                            for (int i = 0; i < resultsArray.length(); i++) {

                                JSONObject resultItem = resultsArray.getJSONObject(i);

                                CTSearchResult searchResult = new CTSearchResult();
                                searchResult.title = resultItem.getString("title");
                                searchResult.recordId = resultItem.getString("recordId");
                                searchResult.author = resultItem.getString("author");
                                searchResult.material = resultItem.getString("material");
                                searchResult.publisher = resultItem.getString("publisher");
                                searchResult.location = resultItem.getString("location");
                                searchResult.callNumber = resultItem.getString("callNumber");
                                searchResult.coverImage = resultItem.getString("coverImage");
                                searchResult.reserveId = resultItem.getString("reserveId");
                                searchResult.link = resultItem.getString("link");
                                searchResult.isbn = resultItem.getString("isbn");
                                searchResult.upc = resultItem.getString("upc");
                                searchResult.edition = resultItem.getString("edition");
                                // Unlike the string fields these use getBoolean, and any item
                                // missing either key fails the whole response through the catch.
                                searchResult.isDigital = resultItem.getBoolean("isDigital");
                                searchResult.isRequestable = resultItem.getBoolean("isRequestable");
                                searchResults.add(searchResult);
                            }


                            // The listener gets the cached list object itself.
                            catalogServicesSearchListener.didReceiveResults(searchResults);
                        } catch (Exception e) {
                            Log.e("performRequestEvents", e.toString());
                            int statusCode = 200;  //  TODO: 200 status but also contains error
                            catalogServicesSearchListener.didFailWithError(e.toString(), statusCode);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error.networkResponse.data != null) {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        catalogServicesSearchListener.didFailWithError(body, error.networkResponse.statusCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    catalogServicesSearchListener.didFailWithError("Unknown Error", 0);
                }
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Looks up one item by ISBN, which is encoded into the URL; on a match the item is parsed into
     * a new CTSearchResult and passed to the ISBN listener.
     */
    public void lookupISBN(String isbn) {
        if (TextUtils.isEmpty(mApiVersion) || TextUtils.isEmpty(mLibraryCode)) {
            throw new IllegalArgumentException("API version or library code not set.");
        }

        RequestQueue queue = CTConfigurationManager.sharedRequestQueue(mContext);
        String url = "https://webservices.capiramobile.com/" + mApiVersion + "/search/isbn/?code=" + mLibraryCode + "&isbn=" + Uri.encode(isbn);

        Log.d("WSUrl", url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("performRequestSearch", response);
                        try {
                            // Clears the cached search results even though this response adds
                            // nothing to them.
                            searchResults.clear();

                            JSONObject jsonResponse = new JSONObject(response);
                            // A false result leads to lookupError with a fixed message;
                            // didFailWithError is left for transport and parse failures.
                            if (!jsonResponse.getBoolean("result")) {
                                catalogServicesISBNLookupListener.lookupError("This ISBN could not be found in our catalog.");
                                return;
                            }

                            JSONObject itemResult = jsonResponse.getJSONObject("item");

                            CTSearchResult searchResult = new CTSearchResult();
                            searchResult.title = itemResult.getString("title");
                            searchResult.recordId = itemResult.getString("recordId");
                            searchResult.author = itemResult.getString("author");
                            searchResult.material = itemResult.getString("material");
                            searchResult.publisher = itemResult.getString("publisher");
                            searchResult.location = itemResult.getString("location");
                            searchResult.callNumber = itemResult.getString("callNumber");
                            searchResult.coverImage = itemResult.getString("coverImage");
                            searchResult.reserveId = itemResult.getString("reserveId");
                            searchResult.link = itemResult.getString("link");
                            searchResult.isbn = itemResult.getString("isbn");
                            searchResult.upc = itemResult.getString("upc");
                            searchResult.edition = itemResult.getString("edition");
                            // Only the lookup path fills volumes; search results keep the empty
                            // list set at construction.
                            searchResult.volumes =  getVolumes(itemResult.getJSONArray("volumes"));
                            searchResult.isDigital = itemResult.getBoolean("isDigital");
                            searchResult.isRequestable = itemResult.getBoolean("isRequestable");

                            catalogServicesISBNLookupListener.didReceiveISBNResult(searchResult);
                        } catch (Exception e) {
                            Log.e("performRequestEvents", e.toString());
                            int statusCode = 200;  //  TODO: 200 status but also contains error
                            catalogServicesISBNLookupListener.didFailWithError(e.toString(), statusCode);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error.networkResponse.data != null) {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        catalogServicesISBNLookupListener.didFailWithError(body, error.networkResponse.statusCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    catalogServicesISBNLookupListener.didFailWithError("Unknown Error", 0);
                }
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Copies each element that is a JSON object into a list; any other element is logged and
     * skipped, so [{...}, "x", {...}] yields two entries.
     */
    private List<JSONObject> getVolumes(JSONArray volumeArray) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < volumeArray.length(); i++) {
            try {
                list.add(volumeArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
