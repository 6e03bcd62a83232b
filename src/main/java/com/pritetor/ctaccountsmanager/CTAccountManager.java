/*
 * Keeps a list of library patron accounts on the device and talks to a remote library web service
 * on their behalf. The list is loaded from default SharedPreferences as Gson JSON when the manager
 * is built, and each add, remove or update writes the whole list back. Network methods post form
 * fields through a shared Volley queue, parse the JSON reply with org.json, and report results
 * through one of four public listener fields, most of which are called without a null check, so
 * the caller sets them first. setAPIVersion must run before any network method, because each one
 * first throws IllegalArgumentException when the API version or library code is empty.
 * removeAllAccounts swaps in a fresh empty list, so a list fetched earlier from
 * getAllStoredAccounts stops tracking the manager.
 */
package com.pritetor.ctaccountsmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritetor.ctutilities.CTConfigurationManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CTAccountManager {

    // MARK: Public enumerations

    public static enum CirculationAction {
        /**
         * Passed back through CTItemCirculationListener; in this class only checkoutItem reports a
         * circulation result, and it always uses kCirculationActionCheckout.
         */
        kCirculationActionCheckout, kCirculationActionRenew
    }

    /**
     * Each value maps to one word in the action form field sent by manageItems, and the same value
     * is echoed back to itemActionSuccessful.
     */
    public static enum AccountItemAction {
        /**
         * Renew maps to renew, Cancel to cancel, Freeze to freeze and Unfreeze to unfreeze in the
         * request body.
         */
        kAccountItemActionRenew, kAccountItemActionCancel, kAccountItemActionFreeze, kAccountItemActionUnfreeze
    }

    // MARK: Public interfaces

    public interface CTAccountListener {
        /**
         * statusCode is the HTTP status when the server answered with an error body, 0 when that
         * body could not be read, and 500 or 200 on the checkout and manageItems paths when a 2xx
         * reply failed to parse; error is the raw body text, "Unknown Error", or an exception
         * string.
         */
        void didFailWithError(String error, int statusCode);
    }

    public interface CTAccountValidationListener extends CTAccountListener {
        void validationFailed(String message);
        /**
         * Called when the server answers with result false, or when a reply to validateCredentials
         * could not be parsed into an account.
         */
        void validationFailed();
        /**
         * Receives a freshly built account that is not added to the stored list, so the caller
         * decides whether to pass it to addAccount.
         */
        void onAccountValidated(CTPatronAccount account);
        void onAccountInvalidated(CTPatronAccount account);
    }

    public interface CTAccountRequestListener extends CTAccountListener {
        /**
         * success and message are copied from the server's result and message fields; when the
         * reply cannot be parsed, success is false with a fixed retry message. account is the same
         * object that was passed to requestItem.
         */
        void itemRequestSuccessful(boolean success, String message, CTPatronAccount account);
    }

    public interface CTAccountItemsListener extends CTAccountListener {
        /**
         * Called once for each 2xx reply from getHolds, even when parsing failed, with whatever
         * items were parsed before the failure; patronAccount has had its totalFines overwritten.
         */
        void didReceiveHolds(List<CTHoldItem> holdItems, CTPatronAccount patronAccount);
        /**
         * Same contract as didReceiveHolds, but for getCheckouts: one call per 2xx reply, with a
         * possibly partial list and updated totalFines.
         */
        void didReceiveCheckouts(List<CTCheckoutItem> checkoutItems, CTPatronAccount patronAccount);
        /**
         * action echoes the value passed to manageItems, so one listener can tell renew, cancel,
         * freeze and unfreeze results apart.
         */
        void itemActionSuccessful(boolean success, String message, AccountItemAction action);
    }

    public interface CTItemCirculationListener extends CTAccountListener {
        /**
         * recordId echoes the caller's argument, while title and dueDate come from the server
         * reply.
         */
        void circulationRequestSuccessful(boolean success, String message, CirculationAction action, String recordId, String title, String dueDate);
    }
    
    // MARK: Private declarations

    private static final String PREF_ACCOUNTS = "PATRONACCOUNTS";

    /**
     * In-memory copy of the stored accounts, in insertion order; each mutating method rewrites the
     * whole list to SharedPreferences. Barcode lookups compare ignoring case and assume every
     * stored barcode is non-null, since equalsIgnoreCase is called on it.
     */
    private List<CTPatronAccount> patronAccounts;
    /**
     * Kept for the life of the manager and used both for preferences and to obtain the shared
     * request queue.
     */
    private Context mContext;

    /**
     * Checked for null inside the validateCredentials callbacks; updateAccounts also calls it when
     * a refresh is rejected, guarded by a catch.
     */
    public CTAccountValidationListener validationListener;
    /**
     * Called without a null check from the requestItem callbacks, so it must be set before
     * requestItem runs.
     */
    public CTAccountRequestListener itemRequestListener;
    /**
     * Shared by getHolds, getCheckouts and manageItems; it must be set before any of them runs.
     */
    public CTAccountItemsListener accountItemsListener;
    /**
     * Receives the checkoutItem outcome and must be set before checkoutItem is called.
     */
    public CTItemCirculationListener itemCirculationListener;

    /**
     * Singleton created lazily by sharedInstance; the constructor is also public, so separate
     * instances can exist, each loading its own copy of the list.
     */
    private static CTAccountManager accountManager;

    /**
     * Inserted as a path segment between the service host and the endpoint path in every request
     * URL.
     */
    private String mApiVersion;
    /**
     * Sent as the code form field in every request, without passing through Uri.encode.
     */
    private String mLibraryCode;

    /**
     * Static method to create or retrieve a singleton of the AccountManager
     * @param context application's Context
     * @return the AccountManager instance
     */
    public static CTAccountManager sharedInstance(Context context) {
        // Only the first call's context is kept; later calls return the same instance and ignore
        // their argument.
        if (accountManager == null) {
            accountManager = new CTAccountManager(context);
        }
        return accountManager;
    }

    /**
     * Initialize the the AccountManager
     * @param context application's Context
     */
    public CTAccountManager(Context context) {
        mContext = context;

        // Initialize the accounts array from the stored Accounts in SharedPrefs
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // An empty default means nothing was ever saved; a saved empty list is stored as [] and
        // still takes the Gson branch, parsing to an empty list.
        String json = sp.getString(PREF_ACCOUNTS, "");
        if (json.isEmpty()) {
            patronAccounts = new ArrayList<>();
        } else {
            // A TypeToken subclass keeps the element type that List<CTPatronAccount> loses at
            // runtime; without it Gson would produce generic maps instead of CTPatronAccount
            // objects.
            Type type = new TypeToken<List<CTPatronAccount>>(){}.getType();
            patronAccounts = gson.fromJson(json, type);
        }
    }

    /**
     * Set the Library's code and the app's API version
     * @param apiVersion API version of your app
     * @param libraryCode Library code
     */
    public void setAPIVersion(String apiVersion, String libraryCode) {
        // Both values must be non-empty before any network method runs; otherwise those methods
        // throw IllegalArgumentException before anything is queued.
        mApiVersion = apiVersion;
        mLibraryCode = libraryCode;
    }

    /**
     * Retrieves the number of PatronAccounts
     * @return number of Patron Accounts added
     */
    public int numberOfAccounts() {
        // Counts the in-memory list, so it includes duplicate barcodes as separate entries.
        return patronAccounts.size();
    }

    /**
     * Retrieves all added Patron Accounts
     * @return list of all added Patron Accounts
     */
    public List<CTPatronAccount> getAllStoredAccounts() {
        // Returns the live list, not a copy: changes made through it alter the manager but are not
        // saved until the next add, remove or update writes the list.
        return patronAccounts;
    }

    /**
     * This function removes (deletes) all of the
     * CTPatronAccount objects stored in the manager
     */
    public void removeAllAccounts(){
        // Remove all the accounts
        patronAccounts = new ArrayList<> ();
        // Update the SharedPref
        updateStoredAccounts();
    }

    /**
     * This function removes (deletes) a CTPatronAccount
     * object stored in Manager with the given barcode
     */
    public void removeAccountWithBarcode(String barcode){
        // An explicit Iterator lets matches be removed during the loop without
        // ConcurrentModificationException; every case-insensitive match is removed, not only the
        // first, and the list is saved even when nothing matched.
        Iterator<CTPatronAccount> iter = patronAccounts.iterator();
        while (iter.hasNext()) {
            CTPatronAccount account = iter.next();
            if (account.barcode.equalsIgnoreCase(barcode)) {
                iter.remove();
            }
        }

        // Update the SharedPref
        updateStoredAccounts();
    }

    /**
     * Retrieves an account with the given barcode
     * @param barcode Barcode of the account to look for
     * @return CTPatronAccount object with the given barcode
     */
    public CTPatronAccount getAccountWithBarcode(String barcode){
        // Falls back to a new blank account when no barcode matches, so callers never get null;
        // with duplicate barcodes the loop keeps going and the last match wins.
        CTPatronAccount temporaryAccount = new CTPatronAccount();
        for(CTPatronAccount account: patronAccounts){
            if(account.barcode.equalsIgnoreCase(barcode)){
                temporaryAccount = account;
            }
        }
        return temporaryAccount;
    }

    /**
     * This function checks if a CTPatronAccount with
     * the given barcode exists
     * @param barcode Account's barcode to check
     * @return True if the account with the given barcode
     *              exists.  False otherwise
     */
    public boolean accountExistsWithBarcode(String barcode){
        // True if any stored barcode matches ignoring case, e.g. stored "ab12" matches a query of
        // "AB12"; the loop does not stop early.
        boolean doesAccountExist = false;
        for(CTPatronAccount account: patronAccounts){
            if(account.barcode.equalsIgnoreCase(barcode)){
                doesAccountExist = true;
            }
        }
        return doesAccountExist;
    }

    /**
     * Adds an account to the list of PatronAccounts
     * @param account the PatronAccount to be added
     */
    public void addAccount(CTPatronAccount account) {
        // No duplicate check is made, so adding an existing barcode gives two entries;
        // getAccountWithBarcode then returns the last one while updateAccountWithBarcode replaces
        // the first.
        patronAccounts.add(account);
        // Update the SharedPref
        updateStoredAccounts();
    }

    /**
     * Saves the accounts stored in the patronAccounts
     * array to SharedPrefs
     */
    private void updateStoredAccounts() {
        // Serializes the entire list on each call, so the cost grows with the number of accounts.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        Gson gson = new Gson();
        SharedPreferences.Editor sharedPrefsEditor = sp.edit();
        String json = gson.toJson(patronAccounts);
        sharedPrefsEditor.putString(PREF_ACCOUNTS, json);
        // commit writes synchronously on the calling thread, so the data has been written by the
        // time add, remove or update returns.
        sharedPrefsEditor.commit();
    }

    /**
     * Submits a request to the Library's system for the given
     * record, using the CTPatronAccount details
     * @param recordId ID of the item to be requested
     * @param account Patron account used for the request
     * @param pickupLocation pickup location for the item
     * @param volumeId volume of the item
     */
    public void requestItem(final String recordId, final CTPatronAccount account, final String pickupLocation, final String volumeId) {
        // Checked up front so a request is never built with an empty URL segment or library code.
        if (TextUtils.isEmpty(mApiVersion) || TextUtils.isEmpty(mLibraryCode)) {
            throw new IllegalArgumentException("API version or library code not set.");
        }

        // Instantiate the RequestQueue
        RequestQueue queue = CTConfigurationManager.sharedRequestQueue(mContext);
        // Build URL
        String url = "https://webservices.library-app.example/" + mApiVersion + "/account/request/";
        Log.d("WSUrl", url);

        // Request a string response from the provided URL
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Do something with the response
                        Log.d("requestItem", response);

                        // Expects a JSON object with a boolean result and a string message; a
                        // missing key or a non-JSON body throws and falls through to the catch.
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean result = jsonObject.getBoolean("result");
                            String message = jsonObject.getString("message");

                            itemRequestListener.itemRequestSuccessful(result, message, account);
                        } catch (Exception e) {
                            Log.e("requestItem", e.toString());

                            // Parse failures are reported as an unsuccessful request with a fixed
                            // message for display, not through didFailWithError.
                            itemRequestListener.itemRequestSuccessful(false, "Request Error. Please try again later.", account);
                        }
                    }
                }, new Response.ErrorListener() {
                    // Runs for network errors, timeouts and non-2xx statuses.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error
                        try {
                            // When Volley has no networkResponse, as after a timeout or with no
                            // connection, this dereference throws and the catch reports "Unknown
                            // Error" with status 0; a response whose data is null produces no
                            // callback.
                            if (error.networkResponse.data!=null) {
                                // The raw error body is decoded as UTF-8 and passed on unchanged
                                // with the HTTP status, e.g. a 403 reply reaches the listener as
                                // its body text and 403.
                                String body = new String(error.networkResponse.data,"UTF-8");
                                itemRequestListener.didFailWithError(body, error.networkResponse.statusCode);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            itemRequestListener.didFailWithError("Unknown Error", 0);
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this while building the POST body and form-encodes each value
                // itself, so fields that pass through Uri.encode arrive encoded twice, e.g. "a b"
                // becomes "a%20b" here and "a%2520b" on the wire.
                Map<String, String> params = new HashMap<String, String>();
                params.put("code", mLibraryCode);
                params.put("barcode", Uri.encode(account.barcode));
                params.put("password", Uri.encode(account.password));
                params.put("name", Uri.encode(account.name));
                params.put("itemid", Uri.encode(recordId));
                params.put("location", Uri.encode(pickupLocation));
                params.put("volume", Uri.encode(volumeId));
                // Log the parameters without the password
                Map<String, String> loggedParams = new HashMap<String, String>(params);
                loggedParams.remove("password");
                Log.d("POST Params", loggedParams.toString());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sends an explicit form Content-Type header; the body itself is the encoded map
                // returned by getParams.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            };
        };

        // Allows 30000 ms per attempt with Volley's default retry count and backoff multiplier;
        // once the last attempt times out, the error listener runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Validates the Patron's credentials with the Library system.
     * If successful, it will return a CTPatronAccount
     * @param barcode the patron's barcode
     * @param password the patron's password
     */
    public void validateCredentials(final String barcode, final String password) {
        if (TextUtils.isEmpty(mApiVersion) || TextUtils.isEmpty(mLibraryCode)) {
            throw new IllegalArgumentException("API version or library code not set.");
        }

        // Instantiate the RequestQueue
        RequestQueue queue = CTConfigurationManager.sharedRequestQueue(mContext);
        // Build URL
        String url = "https://webservices.library-app.example/" + mApiVersion + "/authentication/";
        Log.d("WSUrl", url);

        // Request a string response from the provided URL
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Do something with the response
                        Log.d("validateCredentials", response);
                        // A dropped reply reaches no one else, and no account is created from it.
                        if (validationListener == null) {
                            // the screen that asked has stopped and let its listener go
                            return;
                        }

                        // With result false the patron object is never read; with result true
                        // every key read below must be present, or the JSONException sends the
                        // caller to validationFailed instead of onAccountValidated.
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean result = jsonObject.getBoolean("result");
                            if (!result) {
                                validationListener.validationFailed();
                            } else {
                                JSONObject patron = jsonObject.getJSONObject("patron");

                                // Server key finesAmount fills totalFines; every other field is
                                // read from a JSON key of the same name.
                                CTPatronAccount patronAccount = new CTPatronAccount();
                                patronAccount.address1 = patron.getString("address1");
                                patronAccount.address2 = patron.getString("address2");
                                patronAccount.barcode = patron.getString("barcode");
                                // The password comes from the caller's argument, not the reply, so
                                // the account carries the credentials updateAccounts later posts
                                // again.
                                patronAccount.password = password;
                                patronAccount.recordId = patron.getString("recordId");
                                patronAccount.username = patron.getString("username");
                                patronAccount.name = patron.getString("name");
                                patronAccount.emailAddress = patron.getString("emailAddress");
                                patronAccount.expirationDate = patron.getString("expirationDate");
                                patronAccount.expirationFormattedDate = patron.getString("expirationFormattedDate");
                                patronAccount.homeLibrary = patron.getString("homeLibrary");
                                patronAccount.pCode1 = patron.getString("pCode1");
                                patronAccount.pCode2 = patron.getString("pCode2");
                                patronAccount.pCode3 = patron.getString("pCode3");
                                patronAccount.pType = patron.getString("pType");
                                patronAccount.totalCheckouts = patron.getInt("totalCheckouts");
                                patronAccount.totalRenewals = patron.getInt("totalRenewals");
                                patronAccount.createdDate = patron.getString("createdDate");
                                patronAccount.updatedDate = patron.getString("updatedDate");
                                patronAccount.languagePreference = patron.getString("languagePreference");
                                patronAccount.noticePreference = patron.getString("noticePreference");
                                patronAccount.telephone1 = patron.getString("telephone1");
                                patronAccount.telephone2 = patron.getString("telephone2");
                                patronAccount.pickupLibrary = patron.getString("pickupLibrary");
                                patronAccount.totalFines = patron.getDouble("finesAmount");
                                patronAccount.hasFines = patron.getBoolean("hasFines");
                                patronAccount.isBlocked = patron.getBoolean("isBlocked");
                                patronAccount.isExpired = patron.getBoolean("isExpired");
                                patronAccount.isLinked = patron.getBoolean("isLinked");

                                // The listener gets the new account; nothing is stored or saved
                                // here.
                                validationListener.onAccountValidated(patronAccount);
                            }


                        } catch (Exception e) {
                            Log.e("validateCredentials", e.toString());
                            validationListener.validationFailed();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (validationListener == null) {
                    // the screen that asked has stopped and let its listener go
                    return;
                }
                // Handle error
                try {
                    // Same error handling as requestItem: body text plus HTTP status when
                    // available, otherwise "Unknown Error" with 0.
                    if (error.networkResponse.data!=null) {
                        String body = new String(error.networkResponse.data,"UTF-8");
                        validationListener.didFailWithError(body, error.networkResponse.statusCode);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    validationListener.didFailWithError("Unknown Error", 0);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Authentication sends only code, barcode and password, with no name field.
                Map<String, String> params = new HashMap<String, String>();
                params.put("code", mLibraryCode);
                params.put("barcode", Uri.encode(barcode));
                params.put("password", Uri.encode(password));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            };
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Retrieves all the Holds for the given Patron account
     * @param account Patron account used to get the item list for
     */
    public void getHolds(final CTPatronAccount account) {
        if (TextUtils.isEmpty(mApiVersion) || TextUtils.isEmpty(mLibraryCode)) {
            throw new IllegalArgumentException("API version or library code not set.");
        }

        // Instantiate the RequestQueue
        RequestQueue queue = CTConfigurationManager.sharedRequestQueue(mContext);
        // Build URL
        String url = "https://webservices.library-app.example/" + mApiVersion + "/account/";
        Log.d("WSUrl", url);

        // Request a string response from the provided URL
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Do something with the response
                        Log.d("getHolds", response);
                        // Created before the try so the finally block always has a list to
                        // deliver, empty or partly filled.
                        List<CTHoldItem> holds = new ArrayList<CTHoldItem>();
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // Holds and fines are both read before any item, so a reply lacking
                            // the fines object delivers an empty list even when holds are present.
                            JSONArray holdsItemsList = jsonObject.getJSONObject("patron").getJSONArray("holds");
                            // Overwrites the caller's account object in place; this reaches the
                            // stored list only if that same object is held there, and nothing is
                            // saved to preferences here.
                            account.totalFines = jsonObject.getJSONObject("patron").getJSONObject("fines").getDouble("amount");

                            for(int i = 0; i < holdsItemsList.length(); i++){
                                JSONObject holdItem = holdsItemsList.getJSONObject(i);
                                CTHoldItem item = new CTHoldItem();
                                item.recordId = holdItem.getString("recordId");
                                item.title = holdItem.getString("title");
                                item.status = holdItem.getString("status");
                                item.pickupLocation = holdItem.getString("pickup");
                                // Flags arrive as integers and only 1 counts as true, so 0, 2 or
                                // -1 all give false.
                                item.isReady = holdItem.getInt("ready") == 1;
                                item.isCancellable = holdItem.getInt("cancellable") == 1;
                                item.isFreezable = holdItem.getInt("freezeable") == 1;
                                item.isFrozen = holdItem.getInt("frozen") == 1;
                                item.freezeId = holdItem.getString("freezeId");
                                holds.add(item);
                            }

                        } catch (Exception e) {
                            Log.e("getHolds", e.toString());
                            // On any parse failure fines are reset to 0.0, even if the amount was
                            // read successfully before a later item failed.
                            account.totalFines = 0.0;
                        } finally {
                            // Runs after both the success and the failure paths, so the listener
                            // hears back once per 2xx reply.
                            accountItemsListener.didReceiveHolds(holds, account);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle error
                try {
                    if (error.networkResponse.data!=null) {
                        String body = new String(error.networkResponse.data,"UTF-8");
                        // Same body-and-status reporting as the other requests, but it goes to the
                        // shared item listener.
                        accountItemsListener.didFailWithError(body, error.networkResponse.statusCode);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    accountItemsListener.didFailWithError("Unknown Error", 0);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("code", mLibraryCode);
                // type selects the holds list on the shared account endpoint; getCheckouts posts
                // to the same URL with checkouts.
                params.put("type", "holds");
                params.put("barcode", Uri.encode(account.barcode));
                params.put("password", Uri.encode(account.password));
                params.put("name", Uri.encode(account.name));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            };
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Attempts to checkout the item for the Patron Account
     * @param recordId ID of the item to checkout
     * @param account Patron account used to checkout
     */
    public void checkoutItem(final String recordId, final CTPatronAccount account) {
        if (TextUtils.isEmpty(mApiVersion) || TextUtils.isEmpty(mLibraryCode)) {
            throw new IllegalArgumentException("API version or library code not set.");
        }

        // Instantiate the RequestQueue
        RequestQueue queue = CTConfigurationManager.sharedRequestQueue(mContext);
        // Build URL
        String url = "https://webservices.library-app.example/" + mApiVersion + "/checkout/";
        Log.d("WSUrl", url);

        // Request a string response from the provided URL
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Do something with the response
                        Log.d("circulateItem", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // This endpoint reports its outcome under success rather than result;
                            // title and dueDate are also required, so a reply without them is
                            // handled as a failure in the catch.
                            boolean result = jsonObject.getBoolean("success");
                            String message = jsonObject.getString("message");
                            String title = jsonObject.getString("title");
                            String dueDate = jsonObject.getString("dueDate");


                            // The action is fixed to checkout because this method only performs
                            // checkouts.
                            itemCirculationListener.circulationRequestSuccessful(result,
                                    message,
                                    CirculationAction.kCirculationActionCheckout,
                                    recordId,
                                    title,
                                    dueDate);

                        } catch (Exception e) {
                            Log.e("Error", e.toString());
                            // Parse failures go to didFailWithError with status 500, unlike
                            // requestItem, which reports them as an unsuccessful request.
                            itemCirculationListener.didFailWithError("Unknown Error", 500);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle error
                try {
                    if (error.networkResponse.data!=null) {
                        String body = new String(error.networkResponse.data,"UTF-8");
                        itemCirculationListener.didFailWithError(body, error.networkResponse.statusCode);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    itemCirculationListener.didFailWithError("Unknown Error", 0);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("code", mLibraryCode);
                params.put("barcode", Uri.encode(account.barcode));
                params.put("password", Uri.encode(account.password));
                params.put("name", Uri.encode(account.name));
                // recordId does not pass through Uri.encode, unlike the account fields, so Volley
                // encodes it only once.
                params.put("itemid", recordId);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            };
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Retrieves all the Checkouts for the given Patron account
     * @param account Patron account used to get the item list for
     */
    public void getCheckouts(final CTPatronAccount account) {
        if (TextUtils.isEmpty(mApiVersion) || TextUtils.isEmpty(mLibraryCode)) {
            throw new IllegalArgumentException("API version or library code not set.");
        }

        // Instantiate the RequestQueue
        RequestQueue queue = CTConfigurationManager.sharedRequestQueue(mContext);
        // Build URL
        String url = "https://webservices.library-app.example/" + mApiVersion + "/account/";
        Log.d("WSUrl", url);

        // Request a string response from the provided URL
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Do something with the response
                        Log.d("getCheckouts", response);
                        // Same delivery pattern as getHolds: the list is handed over from the
                        // finally block, possibly empty or partial.
                        List<CTCheckoutItem> checkouts = new ArrayList<CTCheckoutItem>();
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            JSONArray checkoutItemsList = jsonObject.getJSONObject("patron").getJSONArray("checkouts");
                            // Updates the caller's account in place, as in getHolds, without
                            // saving it.
                            account.totalFines = jsonObject.getJSONObject("patron").getJSONObject("fines").getDouble("amount");

                            for(int i = 0; i < checkoutItemsList.length(); i++){
                                JSONObject checkoutItem = checkoutItemsList.getJSONObject(i);
                                CTCheckoutItem item = new CTCheckoutItem();
                                item.recordId = checkoutItem.getString("recordId");
                                item.title = checkoutItem.getString("title");
                                item.status = checkoutItem.getString("status");
                                item.dueDate = checkoutItem.getString("dueDate");
                                // Only an overdue value of exactly 1 marks the item as overdue.
                                item.isOverdue = checkoutItem.getInt("overdue") == 1;
                                checkouts.add(item);
                            }

                        } catch (Exception e) {
                            Log.e("getCheckouts", e.toString());
                            // Reset on failure, as in getHolds, even if the amount had been read.
                            account.totalFines = 0.0;
                        } finally {
                            accountItemsListener.didReceiveCheckouts(checkouts, account);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle error
                try {
                    if (error.networkResponse.data!=null) {
                        String body = new String(error.networkResponse.data,"UTF-8");
                        accountItemsListener.didFailWithError(body, error.networkResponse.statusCode);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    accountItemsListener.didFailWithError("Unknown Error", 0);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("code", mLibraryCode);
                // type checkouts is the only difference from the getHolds request on the same
                // endpoint.
                params.put("type", "checkouts");
                params.put("barcode", Uri.encode(account.barcode));
                params.put("password", Uri.encode(account.password));
                params.put("name", Uri.encode(account.name));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            };
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Attempts to modify the given items according to the passed in action
     * @param recordIds IDs of the items to manage
     * @param account Patron account of the user who owns the items
     * @param action action to perform on the item
     */
    public void manageItems(List<String> recordIds, final CTPatronAccount account, final AccountItemAction action) {
        if (TextUtils.isEmpty(mApiVersion) || TextUtils.isEmpty(mLibraryCode)) {
            throw new IllegalArgumentException("API version or library code not set.");
        }
        // Joins the ids with commas before the request is built, e.g. ["11","42"] becomes "11,42"
        // and an empty list gives an empty string; since this runs once, later changes to
        // recordIds do not affect the request.
        final String recordNumbers = TextUtils.join(",", recordIds);

        // Instantiate the RequestQueue
        RequestQueue queue = CTConfigurationManager.sharedRequestQueue(mContext);
        // Build URL
        String url = "https://webservices.library-app.example/" + mApiVersion + "/account/update/";
        Log.d("WSUrl", url);

        // Request a string response from the provided URL
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Do something with the response
                        Log.d("manageItems", response);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // result and message go to itemActionSuccessful together with the
                            // action that was requested.
                            boolean result = jsonObject.getBoolean("result");
                            String message = jsonObject.getString("message");

                            accountItemsListener.itemActionSuccessful(result, message, action);

                        } catch (Exception e) {
                            Log.e("manageItems", e.toString());
                            // Parse failures go to didFailWithError with the exception text and
                            // status 200, the code this path uses for a 2xx reply whose body could
                            // not be parsed.
                            accountItemsListener.didFailWithError(e.toString(), 200);
                        }



                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle error
                try {
                    if (error.networkResponse.data!=null) {
                        String body = new String(error.networkResponse.data,"UTF-8");
                        accountItemsListener.didFailWithError(body, error.networkResponse.statusCode);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    accountItemsListener.didFailWithError("Unknown Error", 0);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("code", mLibraryCode);
                // type is sent as checkouts for every action, whatever the action value is.
                params.put("type", "checkouts");
                params.put("barcode", Uri.encode(account.barcode));
                params.put("password", Uri.encode(account.password));
                params.put("name", Uri.encode(account.name));
                // itemids is the comma-joined string and does not pass through Uri.encode.
                params.put("itemids", recordNumbers);

                // Each of the four enum values has a case giving a lowercase word; the empty
                // starting value would remain only for a constant that has no case.
                String actionString = "";
                switch (action) {
                    case kAccountItemActionCancel:
                        actionString = "cancel";
                        break;
                    case kAccountItemActionRenew:
                        actionString = "renew";
                        break;
                    case kAccountItemActionFreeze:
                        actionString = "freeze";
                        break;
                    case kAccountItemActionUnfreeze:
                        actionString = "unfreeze";
                        break;
                }
                params.put("action", actionString);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            };
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Update the saved accounts with the most up to date
     * information.
     * @param deleteInvalid currently ignored; invalid accounts are not deleted.
     */
    public void updateAccounts(boolean deleteInvalid) {
        if (TextUtils.isEmpty(mApiVersion) || TextUtils.isEmpty(mLibraryCode)) {
            throw new IllegalArgumentException("API version or library code not set.");
        }

        // Built once and shared by every request in the loop; it is the same authentication
        // endpoint that validateCredentials uses.
        String url = "https://webservices.library-app.example/" + mApiVersion + "/authentication/";

        // One request is queued for each stored account, in list order; replies can arrive in any
        // order and each is handled on its own. No retry policy is set here, so these requests use
        // Volley's default timeout rather than 30000 ms.
        for (CTPatronAccount userAcct : patronAccounts) {
            // Instantiate the RequestQueue
            RequestQueue queue = CTConfigurationManager.sharedRequestQueue(mContext);


            // Request a string response from the provided URL
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Do something with the response
                            Log.d("updateAccounts", response);

                            // A rejected account only triggers validationFailed, wrapped so that a
                            // null validationListener is ignored; the stored account itself is
                            // left untouched.
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                boolean result = jsonObject.getBoolean("result");
                                if (!result) {
                                    try {
                                        validationListener.validationFailed();
                                    } catch (Exception e) {
                                        // Don't do anything
                                    }
                                } else {
                                    JSONObject patron = jsonObject.getJSONObject("patron");

                                    // Built the same way as in validateCredentials, carrying over
                                    // the stored password from userAcct.
                                    CTPatronAccount patronAccount = new CTPatronAccount();
                                    patronAccount.address1 = patron.getString("address1");
                                    patronAccount.address2 = patron.getString("address2");
                                    patronAccount.barcode = patron.getString("barcode");
                                    patronAccount.password = userAcct.password;
                                    patronAccount.recordId = patron.getString("recordId");
                                    patronAccount.username = patron.getString("username");
                                    patronAccount.name = patron.getString("name");
                                    patronAccount.emailAddress = patron.getString("emailAddress");
                                    patronAccount.expirationDate = patron.getString("expirationDate");
                                    patronAccount.expirationFormattedDate = patron.getString("expirationFormattedDate");
                                    patronAccount.homeLibrary = patron.getString("homeLibrary");
                                    patronAccount.pCode1 = patron.getString("pCode1");
                                    patronAccount.pCode2 = patron.getString("pCode2");
                                    patronAccount.pCode3 = patron.getString("pCode3");
                                    patronAccount.pType = patron.getString("pType");
                                    patronAccount.totalCheckouts = patron.getInt("totalCheckouts");
                                    patronAccount.totalRenewals = patron.getInt("totalRenewals");
                                    patronAccount.createdDate = patron.getString("createdDate");
                                    patronAccount.updatedDate = patron.getString("updatedDate");
                                    patronAccount.languagePreference = patron.getString("languagePreference");
                                    patronAccount.noticePreference = patron.getString("noticePreference");
                                    patronAccount.telephone1 = patron.getString("telephone1");
                                    patronAccount.telephone2 = patron.getString("telephone2");
                                    patronAccount.pickupLibrary = patron.getString("pickupLibrary");
                                    patronAccount.totalFines = patron.getDouble("finesAmount");
                                    patronAccount.hasFines = patron.getBoolean("hasFines");
                                    patronAccount.isBlocked = patron.getBoolean("isBlocked");
                                    patronAccount.isExpired = patron.getBoolean("isExpired");
                                    patronAccount.isLinked = patron.getBoolean("isLinked");

                                    try {
                                        // Looks up the slot by the old stored barcode, so the
                                        // replacement lands in the same position even if the
                                        // server returns the barcode in different case; each
                                        // success saves the whole list.
                                        updateAccountWithBarcode(userAcct.barcode, patronAccount);
                                    } catch (Exception e) {
                                        // Don't do anything
                                    }
                                }


                            } catch (Exception e) {
                                // Parse failures are only logged here; no listener hears about
                                // them.
                                Log.e("updateCredentials", e.toString());
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Handle error
                    try {
                        // No listener is told about errors here; the stored account stays as it
                        // was.
                        if (error.networkResponse.data!=null) {
                            String body = new String(error.networkResponse.data,"UTF-8");
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Credentials come from the stored account captured by this iteration of the
                    // loop.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("code", mLibraryCode);
                    params.put("barcode", Uri.encode(userAcct.barcode));
                    params.put("password", Uri.encode(userAcct.password));

                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                };
            };

            // Add the request to the RequestQueue.
            queue.add(stringRequest);
        }

    }

    /**
     * This function updates the CTPatronAccount object stored
     * in the array with the supplied barcode
     * @param barcode the barcode to search for
     * @param updatedAccount the account to overwrite the found PatronAccount
     */
    public void updateAccountWithBarcode(String barcode, CTPatronAccount updatedAccount) {
        // Works on the live list; count holds the index of the first case-insensitive match, e.g.
        // barcodes ["A1","B2","C3"] searched with "b2" stop at count 1.
        List<CTPatronAccount> accountsList = getAllStoredAccounts();
        boolean doesAccountExist = false;
        int count = 0;
        for(CTPatronAccount account: accountsList){
            if(account.barcode.equalsIgnoreCase(barcode)){
                doesAccountExist = true;
                break;
            }
            count++;
        }
        // If we have a patron in the list that has the same
        // barcode, overwrite the details
        if(doesAccountExist){
            // set replaces in place and keeps the list's order and size, and the save runs only
            // when a match was found; with no match, both memory and preferences stay unchanged.
            patronAccounts.set(count, updatedAccount);
            updateStoredAccounts();
        }

    }
}
