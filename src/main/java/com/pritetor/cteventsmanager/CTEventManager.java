/*
 * Fetches library events and a patron's event notification preferences from a web service over
 * Volley, and reports results through two listener interfaces. A caller gets the shared instance,
 * calls setAPIVersion with a version and library code, assigns the listeners it needs, and then
 * starts a request. Each request method throws at once if the version or code is empty. Event
 * searches write their terms into parametersMap, and every request method appends that map to its
 * URL, including the preference calls. Parsed events replace the contents of the one list that
 * getCachedEvents returns, and the save call keeps the last HTTP status in a field that its
 * success callback reads.
 */
package com.pritetor.cteventsmanager;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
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
import org.json.JSONObject;

public class CTEventManager {

    /**
     * Both listeners are assigned directly by the caller and the Volley callbacks call them
     * without a check, so the one matching a request must be set before its response arrives.
     */
    public CTEventsListener eventsListener;
    public CTEventNotificationsListener notificationsListener;
    /**
     * One list object for the life of the instance: each event response clears and refills it in
     * place, so references handed out earlier see the new contents.
     */
    private List<CTEvent> libraryEvents;
    private JSONArray preferencesArray;
    /**
     * Query terms for the next URL; values are encoded when appended, keys are not. Iteration
     * follows HashMap order, so the order of parameters in the URL is not fixed.
     */
    private Map<String, String> parametersMap;

    private static CTEventManager eventManager = null;
    private String mApiVersion;
    private String mLibraryCode;
    /**
     * Status of the most recently parsed save response; it is set in parseNetworkResponse before
     * the success listener reads it.
     */
    private Integer lastResponseCode;
    private Context mContext;

    /**
     * Callbacks for event searches. didFailWithError gets one of three things: the server's error
     * body with its status, an exception text with 200 when a 200 body can't be parsed, or
     * "Unknown Error" with 0.
     */
    public interface CTEventsListener {
        public void didReceiveEvents(List<CTEvent> events);
        public void didFailWithError(String errorString, int statusCode);
    }

    public interface CTEventNotificationsListener {
        public void didReceiveNotificationPreferences(JSONArray preferences);
        public void didSaveEventPreferences(Boolean success);
        public void didFailWithError(String errorString, int statusCode);
    }

    public CTEventManager(Context context) {
        super();
        mContext = context;
        libraryEvents = new ArrayList<>();
        preferencesArray = new JSONArray();
        parametersMap = new HashMap<>();
    }

    /**
     * Returns the one shared instance and creates it on the first call; the context from that
     * first call is kept and later context arguments are ignored.
     */
    public static CTEventManager sharedInstance(Context context) {
        if (eventManager == null) {

            eventManager = new CTEventManager(context);
        }
        return eventManager;
    }

    /**
     * Must be called before any request: every request method throws IllegalArgumentException
     * while either value is null or empty. The version becomes a path segment and the code becomes
     * the code query parameter.
     */
    public void setAPIVersion(String versionName, String libCode) {
        mApiVersion = versionName;
        mLibraryCode = libCode;
    }

    /**
     * Clears parametersMap first, so a library set by an earlier call is dropped and the search
     * covers only the query.
     */
    public void executeWithQuery(String query) {
        parametersMap.clear();
        parametersMap.put("query", query);
        performRequest();
    }

    /**
     * Overwrites query and library without clearing the map; both keys are then also appended to
     * later preference requests.
     */
    public void executeWithQueryAndLibrary(String query, String library) {
        parametersMap.put("query", query);
        parametersMap.put("library", library);
        performRequest();
    }

    /**
     * Requests the stored preferences for a barcode; on success the preferences array is saved in
     * preferencesArray and passed to notificationsListener.
     */
    public void retrieveEventNotificationPreferences(String userBarcode) {

        if (TextUtils.isEmpty(mApiVersion) || TextUtils.isEmpty(mLibraryCode)) {
            throw new IllegalArgumentException("API version or library code not set.");
        }

        RequestQueue queue = CTConfigurationManager.sharedRequestQueue(mContext);
        String url = "https://webservices.capiramobile.com/" + mApiVersion + "/eventprefs/?code=" + mLibraryCode + "&barcode=" + Uri.encode(userBarcode);
        // Any search terms still in parametersMap follow the barcode; for example, query "cats &
        // dogs" is appended as &query=cats%20%26%20dogs.
        for (String key : parametersMap.keySet()) {
            url += "&" + key + "=" + Uri.encode(parametersMap.get(key));
        }

        Log.d("WSUrl", url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("retrieveNotifications", response);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // A missing preferences key or a body that isn't JSON throws here and
                            // is reported through the catch, which leaves the previous array in
                            // place.
                            preferencesArray = jsonResponse.getJSONArray("preferences");
                            notificationsListener.didReceiveNotificationPreferences(preferencesArray);
                        } catch (Exception e) {
                            Log.e("retrieveNotifications", e.toString());
                            // The HTTP exchange succeeded, so 200 is reported together with the
                            // parse exception's text.
                            int statusCode = 200;
                            notificationsListener.didFailWithError(e.toString(), statusCode);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure that carries no network response lands in the catch and is reported as
                // "Unknown Error" with status 0.
                try {
                    if (error.networkResponse.data != null) {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        notificationsListener.didFailWithError(body, error.networkResponse.statusCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notificationsListener.didFailWithError("Unknown Error", 0);
                }
            }
        });
        queue.add(stringRequest);
    }

    /**
     * Posts the chosen preferences for a barcode as a form body and reports the outcome through
     * didSaveEventPreferences.
     */
    public void saveEventNotificationPreferences(final String userBarcode, List<String> userPreferences) {
        if (TextUtils.isEmpty(mApiVersion) || TextUtils.isEmpty(mLibraryCode)) {
            throw new IllegalArgumentException("API version or library code not set.");
        }
        // Preferences are sent as one pipe-joined string: ["music", "kids"] becomes "music|kids",
        // and an empty list becomes an empty string.
        final String preferenceString = TextUtils.join("|", userPreferences);
        Log.e("Saving Preferences", preferenceString);
        RequestQueue queue = CTConfigurationManager.sharedRequestQueue(mContext);
        // The barcode goes only in the form body here, while leftover search terms are still added
        // to the URL.
        String url = "https://webservices.capiramobile.com/" + mApiVersion + "/eventprefs/?code=" + mLibraryCode;
        for (String key : parametersMap.keySet()) {
            url += "&" + key + "=" + Uri.encode(parametersMap.get(key));
        }

        Log.d("WSUrl", url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A status other than exactly 200 that still reaches this listener, such
                        // as 204, reports false.
                        if (lastResponseCode == 200) {
                            notificationsListener.didSaveEventPreferences(true);
                        } else {
                            notificationsListener.didSaveEventPreferences(false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error.networkResponse.data != null) {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        notificationsListener.didFailWithError(body, error.networkResponse.statusCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notificationsListener.didFailWithError("Unknown Error", 0);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these fields as the request body; the barcode is passed
                // through Uri.encode before that.
                Map<String, String> params = new HashMap<>();
                params.put("code", mLibraryCode);
                params.put("barcode", Uri.encode(userBarcode));
                params.put("preferences", preferenceString);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs before the success listener for the same request, which is how the status
                // reaches it.
                lastResponseCode = response.statusCode;
                return super.parseNetworkResponse(response);
            }
        };
        // Allows 20 seconds for the first attempt. Volley's default retry count and backoff
        // multiplier apply, and each retry grows the timeout by the timeout times the multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Returns the live list itself, not a copy; it is empty until the first event response and
     * changes with each later one.
     */
    public List<CTEvent> getCachedEvents() {
        return this.libraryEvents;
    }

    /**
     * Builds the events URL from the version, code and parametersMap, then parses each item of
     * results into a CTEvent.
     */
    private void performRequest() {
        if (TextUtils.isEmpty(mApiVersion) || TextUtils.isEmpty(mLibraryCode)) {
            throw new IllegalArgumentException("API version or library code not set.");
        }

        RequestQueue queue = CTConfigurationManager.sharedRequestQueue(mContext);
        String url = "https://webservices.capiramobile.com/" + mApiVersion + "/events/?code=" + mLibraryCode;

        for (String key : parametersMap.keySet()) {
            url += "&" + key + "=" + Uri.encode(parametersMap.get(key));
        }

        Log.d("WSUrl", url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("performRequestEvents", response);
                        try {
                            // Clearing happens before parsing, so if an item fails partway the
                            // list keeps only the events read before the failure.
                            libraryEvents.clear();

                            JSONObject jsonResponse = new JSONObject(response);
                            JSONArray resultsArray = jsonResponse.getJSONArray("results");

                            for (int i = 0; i < resultsArray.length(); i++) {

                                JSONObject eventItem = resultsArray.getJSONObject(i);

                                CTEvent event = new CTEvent();
                                event.title = eventItem.getString("title");
                                event.date = eventItem.getString("date");
                                event.time = eventItem.getString("time");
                                event.location = eventItem.getString("location");
                                event.library = eventItem.getString("library");
                                event.summary = eventItem.getString("summary");
                                event.link = eventItem.getString("link");
                                // The service sends these flags as numbers: 1 gives true, and 0 or
                                // any other value gives false.
                                event.allowsSignup = (eventItem.getInt("allowsSignup") == 1);
                                event.recordId = eventItem.getString("recordId");
                                event.length = eventItem.getString("length");
                                event.type = eventItem.getString("type");
                                event.agegroup = eventItem.getString("agegroup");
                                event.presenter = eventItem.getString("presenter");
                                event.contactPhone = eventItem.getString("contactPhone");
                                event.contactEmail = eventItem.getString("contactEmail");
                                event.contactName = eventItem.getString("contactName");
                                event.imageURL = eventItem.getString("imageURL");
                                event.iCalStart = eventItem.getString("iCalStart");
                                event.iCalEnd = eventItem.getString("iCalEnd");
                                event.isFeatured = (eventItem.getInt("isFeatured")==1);
                                libraryEvents.add(event);
                            }


                            eventsListener.didReceiveEvents(libraryEvents);
                        } catch (Exception e) {
                            Log.e("performRequestEvents", e.toString());
                            int statusCode = 200;  //  TODO: 200 status but also contains error
                            eventsListener.didFailWithError(e.toString(), statusCode);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error.networkResponse.data != null) {
                        String body = new String(error.networkResponse.data, "UTF-8");
                        eventsListener.didFailWithError(body, error.networkResponse.statusCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    eventsListener.didFailWithError("Unknown Error", 0);
                }
            }
        });
        queue.add(stringRequest);
    }
}
