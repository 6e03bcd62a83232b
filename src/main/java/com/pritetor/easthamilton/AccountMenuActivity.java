/*
 * Account menu screen built on CTAccountMenuActivity: it inflates the menu layout, records a
 * screen view and handles the menu buttons. Each handler first logs a "user_interaction" analytics
 * event with the button's label. It then shows a placeholder dialog, opens a web page, starts
 * account setup or routes to event notifications. For notifications, the count of stored accounts
 * picks the route: none shows the configuration message, one goes straight to
 * CTEventNotificationsActivity, and two or more first ask the user to pick an account. The chosen
 * account goes to the next screen as Gson JSON under the "CHOSENACCOUNT" extra.
 */
package com.pritetor.easthamilton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.util.List;

public class AccountMenuActivity extends CTAccountMenuActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Set the main content layout of the activity
        setContentView(R.layout.activity_main);
        // The shared activity_main layout holds a ViewStub, which is replaced here by this
        // screen's own content before the base class's onCreate runs.
        ViewStub stub = (ViewStub) findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_accountmenu);
        stub.inflate();

        super.onCreate(savedInstanceState);


        gaTracker.setScreenName("MY ACCOUNT");
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Placeholder feature: the dialog's Close button cancels the dialog and also finishes this
     * activity.
     */
    public void onGetLibraryCard(View view){

        Bundle params = new Bundle();
        params.putString("name", "Get Library Card");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Coming soon").
                setMessage("This feature is coming soon.")
                .setCancelable(true)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();

                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onAccountSetup(View view){
        Bundle params = new Bundle();
        params.putString("name", "Account Setup");
        mFirebaseAnalytics.logEvent("user_interaction", params);


        Intent intent = new Intent(this,CTAccountSetupActivity.class);
        startActivity(intent);
    }

    public void onPayMyFines(View view){

        Bundle params = new Bundle();
        params.putString("name", "Pay My Fines");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        // Opens the catalog page in an external app through an ACTION_VIEW intent.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://catalog.example/client/en_US/default"));
        startActivity(i);

    }

    public void onEventNotifications(View view){

        Bundle params = new Bundle();
        params.putString("name", "Event Notifications");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        if(accountManager.numberOfAccounts() == 0 ){
            showAccountConfigurationMessage();

        }else if(accountManager.numberOfAccounts() == 1){

            CTPatronAccount chosenPatronAccount = accountManager.getAllStoredAccounts().get(0);

            Intent intent = new Intent(this,CTEventNotificationsActivity.class);
            intent.putExtra("CHOSENACCOUNT", new Gson().toJson(chosenPatronAccount));

            startActivity(intent);

        }
        // Two or more accounts: the user picks one from a list of account names.
        if(accountManager.numberOfAccounts() > 1){

            final List<CTPatronAccount> allAccounts = accountManager.getAllStoredAccounts();

            final CharSequence[] items = new CharSequence[allAccounts.size()];

            // items[i] holds the name of allAccounts[i], so the tapped index selects the matching
            // account.
            for (int i = 0; i < allAccounts.size(); i++) {
                items[i] = allAccounts.get(i).name;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pick an account");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Reads the stored accounts again and indexes them by which, so the list must
                    // keep the order used to build items.
                    CTPatronAccount chosenPatronAccount = accountManager.getAllStoredAccounts().get(which);

                    // Uses the application context because inside this listener "this" refers to
                    // the listener, not the activity.
                    Intent intent = new Intent(getApplicationContext(),CTEventNotificationsActivity.class);
                    intent.putExtra("CHOSENACCOUNT", new Gson().toJson(chosenPatronAccount));

                    startActivity(intent);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

        }

    }


}
