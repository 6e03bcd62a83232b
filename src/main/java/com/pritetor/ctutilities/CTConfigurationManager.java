/*
 * Keeps the device's name and token in the app's default SharedPreferences, and loads or downloads
 * JSON configuration files. Each setter commits its value at once through one shared editor.
 * deviceDefaultsConfigured is true only when both stored strings are non-empty.
 * JSONConfigurationFileAsObject reads a file from app-private storage and, if that fails, from a
 * raw resource with the same base name. downloadConfigurationFromUrl writes the fetched text to
 * that private storage, so a later read picks up the downloaded copy. All network requests go
 * through one static Volley queue, created on first use.
 */
package com.pritetor.ctutilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public class CTConfigurationManager {

    private Context mContext;
    SharedPreferences mPrefs;
    /**
     * Created once and reused by every setter; each put is followed by commit, which writes
     * synchronously before returning.
     */
    SharedPreferences.Editor mPrefsEditor;

    private static final String KEY_DEVICENAME = "DEVICE NAME";
    private static final String KEY_DEVICETOKEN = "DEVICE TOKEN";

    /**
     * Static, so every instance and every caller of sharedRequestQueue share one queue; it stays
     * null until the first call.
     */
    private static RequestQueue requestQueue;

    public CTConfigurationManager(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mPrefsEditor = mPrefs.edit();
    }

    public void initializeDefaults(){
        // Joins manufacturer and model with a single space and overwrites any name stored earlier;
        // no token is set here.
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        mPrefsEditor.putString(KEY_DEVICENAME,deviceName).commit();

    }

    public void setDeviceName(String deviceName){
        mPrefsEditor.putString(KEY_DEVICENAME,deviceName).commit();
    }

    public void setDeviceToken(String deviceToken){
        mPrefsEditor.putString(KEY_DEVICETOKEN,deviceToken).commit();
    }

    public String getDeviceName(){
        // A missing key reads as the empty string, which deviceDefaultsConfigured treats as unset.
        return  mPrefs.getString(KEY_DEVICENAME,"");
    }

    public String getDeviceToken(){
        return mPrefs.getString(KEY_DEVICETOKEN, "");
    }

    public boolean deviceDefaultsConfigured(){
        boolean result = false;
        // Both values must be non-empty, so the name that initializeDefaults stores is not enough
        // on its own.
        if (getDeviceName().length() > 0 && getDeviceToken().length() > 0){
            result = true;
        }
        return result;
    }

    public JSONObject JSONConfigurationFileAsObject(String fileName){
        // Returned unchanged, as an empty object, when both the private file and the raw resource
        // fail.
        JSONObject jsonObject = new JSONObject();
        try {
            // Throws if no private file of this name exists, which sends control to the
            // raw-resource fallback below.
            InputStream inputStream = mContext.openFileInput(fileName);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine strips line terminators, so the lines are joined directly before
                // parsing.
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                // A parse failure here also falls through to the resource fallback, even though
                // the file was found.
                jsonObject = new JSONObject(stringBuilder.toString());
            }
        }
        catch (Exception e) {
            Log.e("Error", e.toString());
            try {
                // Fall back to the bundled raw resource of the same name
                Resources r = mContext.getResources();
                // The resource name is the file name with ".json" removed, so "settings.json"
                // looks up raw resource "settings". If no such resource exists, getIdentifier
                // returns 0, openRawResource throws, and the empty object is kept.
                InputStream is = r.openRawResource(r.getIdentifier(fileName.replace(".json", ""), "raw", mContext.getApplicationContext().getPackageName()));
                // Reads the resource in one call into a buffer sized by available().
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                // Decoded with the platform default charset.
                String json = new String(buffer);
                jsonObject = new JSONObject(json);
            }
            catch(Exception e2){
            }
        }

        return jsonObject;
    }

    /**
     * The one RequestQueue, and so the one set of worker threads, that the app's requests share
     * @param context any Context of the app
     * @return the app's RequestQueue
     */
    public static synchronized RequestQueue sharedRequestQueue(Context context){
        if (requestQueue == null) {
            // Built on the application context, so the long-lived queue does not hold a reference
            // to an activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public void downloadConfigurationFromUrl(final String fileName, String url){
        // The request URL is url followed directly by fileName with nothing added, so url must end
        // with its own separator; for example "…/config/" and "app.json" give "…/config/app.json".
        RequestQueue queue = sharedRequestQueue(mContext);
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url + fileName,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Runs on the main thread when the response arrives. MODE_PRIVATE replaces
                        // any earlier file of that name, and try-with-resources closes the writer
                        // even if the write throws.
                        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput(fileName, Context.MODE_PRIVATE))) {
                            outputStreamWriter.write(response);
                        }
                        catch (IOException e) {
                            Log.e("Exception", "File write failed: " + e.toString());
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure nothing is written, so the existing private file or the raw resource
                // is still what gets read.
                Log.e("VolleyError", error.toString());
            }
        });
        // Asynchronous: the method returns before the download finishes, so a read straight after
        // this call may still see the old content.
        queue.add(stringRequest);
    }
}
