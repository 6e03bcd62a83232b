/*
 * Sets up app-wide services at process start: a Google Analytics tracker, configuration downloads,
 * a notification channel and the shared account manager. onCreate requests three configuration
 * files, then runs registerChannel and updateAccounts, each in its own try, so a failure in one
 * does not stop the other or the app start. updateAccounts reads library.json and
 * androidinterface.json, takes the API version and the first library entry, and passes them to
 * CTAccountManager before asking it to refresh stored accounts.
 */
package com.pritetor.easthamilton;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.ctutilities.CTConfigurationManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class CTApplication extends Application {

    /**
     * Returns the tracker made in onCreate. Because the method is synchronized, callers on other
     * threads see the assigned instance.
     */
    public synchronized Tracker getTracker() {
        return mTracker;
    }

    private static final String PROPERTY_ID = "YOUR_GA_PROPERTY_ID";

    GoogleAnalytics analytics;
    Tracker mTracker;

    /**
     * The first entry of the libraries array in library.json, set by updateAccounts.
     */
    protected CTLibrary currentLibrary;

    CTConfigurationManager configurationManager;
    CTAccountManager accountManager;

    JSONObject configLibraryInformation;
    JSONObject configInterface;

    protected String mApiVersion;

    @Override
    public void onCreate() {
        super.onCreate();

        analytics = GoogleAnalytics.getInstance(this);
        mTracker = analytics.newTracker(PROPERTY_ID);

        configurationManager = new CTConfigurationManager(this);
        // The three files are requested by name. updateAccounts later reads two of them by the
        // same names through a new CTConfigurationManager.
        configurationManager.downloadConfigurationFromUrl("library.json", "https://config.example/configurations/library/");
        configurationManager.downloadConfigurationFromUrl("androidinterface.json", "https://config.example/configurations/library/");
        configurationManager.downloadConfigurationFromUrl("databases.json", "https://config.example/configurations/library/");


        try
        {
            registerChannel();
        }
        catch (Exception e)
        {
        }
        try
        {
            updateAccounts();
        }
        catch (Exception e)
        {
        }
    }

    private void updateAccounts() {

        // Read the Library information
        configurationManager = new CTConfigurationManager(this);
        configLibraryInformation = configurationManager.JSONConfigurationFileAsObject("library.json");
        configInterface = configurationManager.JSONConfigurationFileAsObject("androidinterface.json");

        // Initialize account manager

        try
        {
            // If either read fails, the JSONException is printed and mApiVersion or currentLibrary
            // can stay null. In that case currentLibrary.code below throws, and the catch that
            // follows logs it.
            mApiVersion = configLibraryInformation.getString("apiVersion");
            currentLibrary = new CTLibrary(configLibraryInformation.getJSONArray("libraries").getJSONObject(0));
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            accountManager = CTAccountManager.sharedInstance(this);
            accountManager.setAPIVersion(mApiVersion, currentLibrary.code);

            // Every method here is empty, so results of the refresh below are dropped until an
            // activity such as the setup screen sets its own listener in onStart.
            accountManager.validationListener = new CTAccountManager.CTAccountValidationListener() {
                @Override
                public void onAccountValidated(CTPatronAccount account) {

                }

                @Override
                public void validationFailed(String failedString) {

                }

                @Override
                public void validationFailed() {

                }

                @Override
                public void onAccountInvalidated(CTPatronAccount invalidatedAccount) {

                }

                @Override
                public void didFailWithError(String errorString, int statusCode) {

                }


            };

            accountManager.updateAccounts(false);
        }
        catch (Exception e)
        {
            Log.e("updateAccounts", e.toString());
        }

    }

    private void registerChannel()
    {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Running this on every launch is harmless, because the system keeps an existing
            // channel with the same id instead of creating a second one.
            NotificationChannel channel = new NotificationChannel("1", "Standard", importance);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            NotificationManager notificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
