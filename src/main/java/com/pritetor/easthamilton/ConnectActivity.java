/*
 * Shows the connect screen and turns each button tap into a browser or app launch. onCreate puts
 * this screen's layout into the shared main layout's stub before handing off to the base class,
 * then reports a screen view to Google Analytics. Each click handler first logs a
 * "user_interaction" event carrying the button's name. It then builds an ACTION_VIEW intent from a
 * URL taken either from the current library's socialMedia JSON or from getWebsiteByKey. Some
 * handlers also send a "Button Press" analytics event after the launch attempt, whether or not
 * that attempt succeeded.
 */
package com.pritetor.easthamilton;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;

import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONException;

public class ConnectActivity extends CTBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Specify the layout from the res folder
        setContentView(R.layout.activity_main);
        // Assigned before super.onCreate runs, so the base class already sees this screen's title
        // during its own setup.
        screenName = "CONNECT WITH US";

        // The stub in activity_main is replaced by the connect layout. A ViewStub can be inflated
        // only once, and here it is inflated before super.onCreate, so the inflated views already
        // exist when the base class runs.
        ViewStub stub = (ViewStub) findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_connectwithus);
        stub.inflate();


        super.onCreate(savedInstanceState);
        gaTracker.setScreenName("CONNECT WITH US");
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Takes the first entry of the "pinterest" array in socialMedia and opens its "webUrl". A
     * missing key, an empty array or a missing "webUrl" throws JSONException, which is only
     * printed, so the tap then opens nothing.
     */
    public void onPinterest(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("name", "Pinterest");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(currentLibrary.socialMedia.getJSONArray("pinterest").getJSONObject(0).getString("webUrl")));
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The URL comes from getWebsiteByKey rather than socialMedia, so no JSON parsing is involved
     * here. Only the Firebase event is logged, with no Google Analytics event.
     */
    public void onYoutube(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("name", "Youtube");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(getWebsiteByKey("youtube")));
        startActivity(intent);
    }

    public void onLinkedin(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("name", "LinkedIn");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(getWebsiteByKey("linkedin")));
        startActivity(intent);
    }

    public void onInstagram(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("name", "Instagram");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(currentLibrary.socialMedia.getJSONArray("instagram").getJSONObject(0).getString("webUrl")));
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent after the try block, so the Google Analytics event is recorded even when the JSON
        // lookup failed and nothing was opened.
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button Press")
                .setAction("Instagram")
                .build());
    }
    public void onFacebook (View v){
        Bundle bundle = new Bundle();
        bundle.putString("name", "Facebook");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(currentLibrary.socialMedia.getJSONArray("facebook").getJSONObject(0).getString("webUrl")));
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button Press")
                .setAction("Facebook")
                .build());
    }
    public void onTwitter(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("name", "Twitter");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(currentLibrary.socialMedia.getJSONArray("twitter").getJSONObject(0).getString("webUrl")));
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button Press")
                .setAction("Twitter")
                .build());
    }

    /**
     * Looks up the "eNewsletters" website key, with its capital N kept exactly as written.
     */
    public void onNewsletter(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("name", "Newsletter");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(getWebsiteByKey("eNewsletters")));
        startActivity(intent);
    }

    /**
     * Launches the installed app for this package when isAppInstalled reports it present, and
     * otherwise opens the package's Google Play page in the browser.
     */
    public void onPrinterOn(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("name", "PrinterOn");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        if (isAppInstalled("com.printeron.droid.phone")) {
            PackageManager manager = getPackageManager();
            try {
                Intent i = manager.getLaunchIntentForPackage("com.printeron.droid.phone");
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity. Throwing here sends that case into the same log-only catch as a
                // missing package, so startActivity never receives a null intent.
                if (i == null) {
                    throw new PackageManager.NameNotFoundException();
                }
                // CATEGORY_LAUNCHER makes the intent match the app's launcher entry point.
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(i);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Launch", e.toString());
            }
        } else {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.printeron.droid.phone&hl=en_US"));
            startActivity(intent);
        }
        // Recorded for both branches, including when the launch failed and was only logged.
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button Press")
                .setAction("PrinterOn")
                .build());

    }
}
