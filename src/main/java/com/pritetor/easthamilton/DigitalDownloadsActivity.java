/*
 * Shows the digital library screen, where each vendor button offers a choice between the vendor's
 * website and its Android app. The four show methods share one pattern. Each logs a Firebase
 * "user_interaction" event and opens a two-button dialog. It then sends a Google Analytics "Button
 * Press" event as soon as the dialog appears, before the user picks anything. The positive button
 * opens a URL from getWebsiteByKey. The negative button asks PackageManager whether the app
 * package is installed, launches it if so, and otherwise opens its store listing. onRedirect skips
 * the dialog and maps a button id straight to a website key.
 */
package com.pritetor.easthamilton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import com.google.android.gms.analytics.HitBuilders;

public class DigitalDownloadsActivity extends CTBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Specify the layout from the res folder
        setContentView(R.layout.activity_main);

        // Set before super.onCreate so the base class sees it during its own setup; the stub is
        // also inflated before that call.
        screenName = "DIGITAL LIBRARY";
        ViewStub stub = (ViewStub) findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_digitaldownloads);
        stub.inflate();

        super.onCreate(savedInstanceState);
        gaTracker.setScreenName("DIGITAL LIBRARY");
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Offers the "rbDigital" website key or the "com.ocd" package.
     */
    public void showRBDigital(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("name", "RBDigital");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("RBDigital");

        builder.setMessage("How would you like to view RBDigital?");

        // The positive button takes the website route. Its URL comes from getWebsiteByKey when the
        // button is tapped, not when the dialog is built.
        builder.setPositiveButton("Browse/Check Out", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getWebsiteByKey("rbDigital")));
                startActivity(intent);

            }
        });

        // The same package id string is repeated in getPackageInfo, getLaunchIntentForPackage and
        // both store URIs, so changing it means changing all four.
        builder.setNegativeButton("RBDigital App", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                PackageManager manager = getPackageManager();
                // Installation is decided by getPackageInfo: it throws NameNotFoundException for a
                // package that is not installed, which sets isInstalled to false.
                boolean isInstalled = true;
                try {
                    manager.getPackageInfo("com.ocd", PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException e) {
                    isInstalled = false;
                }
                if (isInstalled) {
                    Intent i = manager.getLaunchIntentForPackage("com.ocd");
                    startActivity(i);
                } else {
                    try {
                        // The market: scheme is tried first for the store app. If no activity
                        // handles it, ActivityNotFoundException is caught and the same listing
                        // opens over http instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ocd")));
                    }
                    catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.ocd")));
                    }

                }
            }
        });

        AlertDialog leaveApp = builder.create();
        leaveApp.show();
        // Sent right after show(), so it counts dialog openings, not which option the user chose.
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button Press")
                .setAction("RBDigital")
                .build());

    }
    /**
     * Same dialog flow as showRBDigital, for the "freegal" website key and the
     * "com.libraryideas.freegalmusic" package.
     */
    public void showFreegal(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("name", "Freegal");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Freegal");

        builder.setMessage("How would you like to view Freegal?");

        builder.setPositiveButton("Browse/Check Out", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getWebsiteByKey("freegal")));
                startActivity(intent);

            }
        });

        builder.setNegativeButton("Freegal App", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                PackageManager manager = getPackageManager();
                boolean isInstalled = true;
                try {
                    manager.getPackageInfo("com.libraryideas.freegalmusic", PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException e) {
                    isInstalled = false;
                }
                if (isInstalled) {
                    Intent i = manager.getLaunchIntentForPackage("com.libraryideas.freegalmusic");
                    startActivity(i);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.libraryideas.freegalmusic")));
                    }
                    catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.libraryideas.freegalmusic")));
                    }
                }
            }
        });

        AlertDialog leaveApp = builder.create();
        leaveApp.show();
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button Press")
                .setAction("Freegal")
                .build());
    }
    /**
     * Same dialog flow as showRBDigital, for the "hoopla" website key and the
     * "com.hoopladigital.android" package.
     */
    public void showHoopla(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("name", "Hoopla");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Hoopla");

        builder.setMessage("How would you like to view Hoopla?");

        builder.setPositiveButton("Browse/Check Out", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getWebsiteByKey("hoopla")));
                startActivity(intent);

            }
        });

        builder.setNegativeButton("Hoopla App", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                PackageManager manager = getPackageManager();
                boolean isInstalled = true;
                try {
                    manager.getPackageInfo("com.hoopladigital.android", PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException e) {
                    isInstalled = false;
                }
                if (isInstalled) {
                    Intent i = manager.getLaunchIntentForPackage("com.hoopladigital.android");
                    startActivity(i);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.hoopladigital.android")));
                    }
                    catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.hoopladigital.android")));
                    }
                }
            }
        });

        AlertDialog leaveApp = builder.create();
        leaveApp.show();
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button Press")
                .setAction("Hoopla")
                .build());
    }
    /**
     * Same dialog flow as showRBDigital, for the "overDrive" website key and the
     * "com.overdrive.mobile.android.mediaconsole" package.
     */
    public void showOverdrive(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("name", "Overdrive");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title and the Google Analytics action use "OverDrive", while the Firebase name is
        // "Overdrive". Reports from the two streams therefore carry different strings for this
        // button.
        builder.setTitle("OverDrive");

        builder.setMessage("How would you like to view Overdrive?");

        builder.setPositiveButton("Browse/Check Out", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getWebsiteByKey("overDrive")));
                startActivity(intent);

            }
        });

        builder.setNegativeButton("Overdrive App", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                PackageManager manager = getPackageManager();
                boolean isInstalled = true;
                try {
                    manager.getPackageInfo("com.overdrive.mobile.android.mediaconsole", PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException e) {
                    isInstalled = false;
                }
                if (isInstalled) {
                    Intent i = manager.getLaunchIntentForPackage("com.overdrive.mobile.android.mediaconsole");
                    startActivity(i);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.overdrive.mobile.android.mediaconsole")));
                    }
                    catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.overdrive.mobile.android.mediaconsole")));
                    }
                }
            }
        });

        AlertDialog leaveApp = builder.create();
        leaveApp.show();
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button Press")
                .setAction("OverDrive")
                .build());
    }

    /**
     * Opens a vendor website directly from the tapped view's id, with no dialog and no analytics
     * events.
     */
    public void onRedirect(View sender) {
        String websiteKey = "";
        switch (sender.getId()) {
            case R.id.btnOverdrive: {
                websiteKey = "overDrive";
                break;
            }
            case R.id.btnHoopla: {
                websiteKey = "hoopla";
                break;
            }
            case R.id.btnFreegal: {
                websiteKey = "freegal";
                break;
            }
            // btnConsumerReports has no body of its own and falls through to the same "beanstack"
            // key as btnBeanStack.
            case R.id.btnConsumerReports:
            case R.id.btnBeanStack: {
                websiteKey = "beanstack";
                break;
            }
            case R.id.btnMango: {
                websiteKey = "mango";
                break;
            }
            case R.id.btnLibby: {
                websiteKey = "libby";
                break;
            }
        }
        // getWebsiteByKey turns the key chosen in the switch into the URL that this ACTION_VIEW
        // intent opens.
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(getWebsiteByKey(websiteKey)));
        startActivity(intent);
    }
}
