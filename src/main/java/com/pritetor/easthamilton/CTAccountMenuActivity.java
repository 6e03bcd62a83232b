/*
 * Shows the account menu and sends each tap to an account screen. onViewRecord and
 * onDigitalLibraryCard both log an event, then branch on how many accounts the shared
 * accountManager holds: none opens a notice, one opens the target screen straight away, and more
 * opens a picker first. The chosen CTPatronAccount is turned into JSON with Gson and sent under
 * the CHOSENACCOUNT extra, so the receiving screen has to read that key. onAccountSetup and
 * onAccountListing open their screens with no data.
 */
package com.pritetor.easthamilton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;

import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.util.List;

public class CTAccountMenuActivity extends CTBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The content is set and the stub inflated before super.onCreate, so the menu views
        // already exist when the base class's onCreate runs.
        setContentView(R.layout.activity_main);
        screenName = "MY ACCOUNT";

        // Inflate your custom layout
        ViewStub v = (ViewStub) findViewById(R.id.includeLayout);
        v.setLayoutResource(R.layout.layout_accountmenu);
        v.inflate();


        super.onCreate(savedInstanceState);

        gaTracker.setScreenName("MY ACCOUNT");
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * The View parameter matches the signature of an android:onClick handler. The three checks
     * below are separate ifs, and each calls numberOfAccounts again. The counts 0, 1 and above 1
     * do not overlap, so one branch runs per tap.
     */
    public void onViewRecord(View v)
    {
        Bundle params = new Bundle();
        params.putString("name", "View My Record");
        mFirebaseAnalytics.logEvent("user_interaction", params);
        if (accountManager.numberOfAccounts() == 0)
        {
            Log.e("viewrecord", "0 accounts");
            showAccountConfigurationMessage();
        }
        if (accountManager.numberOfAccounts() == 1)
        {
            Log.e("viewrecord", "More accounts");
            CTPatronAccount patronAccount = accountManager.getAllStoredAccounts().get(0);
            Intent intent = new Intent(CTAccountMenuActivity.this,CTAccountItemsChoiceActivity.class);
            Gson gson = new Gson();
            // The account is passed as a JSON string, not as an object, so
            // CTAccountItemsChoiceActivity gets only what Gson writes from its fields.
            String patronAccountValue = gson.toJson(patronAccount);
            intent.putExtra("CHOSENACCOUNT", patronAccountValue);
            startActivity(intent);
        }
        if (accountManager.numberOfAccounts() > 1)
        {
            List<CTPatronAccount> accounts = accountManager.getAllStoredAccounts();
            // Row i of the picker shows accounts.get(i).name, so a tapped row's position matches
            // the list index.
            final CharSequence[] accountNames = new CharSequence[accounts.size()];
            for (int i=0;i<accounts.size();i++)
            {
                accountNames[i] = accounts.get(i).name;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(CTAccountMenuActivity.this);
            builder.setTitle("Pick an account");
            builder.setItems(accountNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.e("viewrecord", "More accounts");
                    // The list is fetched again at tap time and indexed by which. With accounts A,
                    // B and C, tapping the second row gives which = 1 and sends B, as long as the
                    // stored order has not changed since the dialog opened.
                    CTPatronAccount patronAccount = accountManager.getAllStoredAccounts().get(which);
                    Intent intent = new Intent(getApplicationContext(),CTAccountItemsChoiceActivity.class);
                    Gson gson = new Gson();
                    String patronAccountValue = gson.toJson(patronAccount);
                    intent.putExtra("CHOSENACCOUNT", patronAccountValue);
                    startActivity(intent);
                }
            });
            builder.show();
        }
    }

    /**
     * This uses the same branching as onViewRecord, but every path that finds an account ends in
     * CTDigitalLibraryCardActivity with the account passed as JSON.
     */
    @Override
    public void onDigitalLibraryCard(View v)
    {
        Bundle params = new Bundle();
        params.putString("name", "Digital Library Card");
        mFirebaseAnalytics.logEvent("user_interaction", params);
        if (accountManager.numberOfAccounts() == 0)
        {
            Log.e("viewrecord", "0 accounts");
            showAccountConfigurationMessage();
        }
        if (accountManager.numberOfAccounts() == 1)
        {
            Log.e("viewrecord", "More accounts");
            CTPatronAccount patronAccount = accountManager.getAllStoredAccounts().get(0);
            Intent intent = new Intent(CTAccountMenuActivity.this,CTDigitalLibraryCardActivity.class);
            Gson gson = new Gson();
            String patronAccountValue = gson.toJson(patronAccount);
            intent.putExtra("CHOSENACCOUNT", patronAccountValue);
            startActivity(intent);
        }
        if (accountManager.numberOfAccounts() > 1)
        {
            List<CTPatronAccount> accounts = accountManager.getAllStoredAccounts();
            final CharSequence[] accountNames = new CharSequence[accounts.size()];
            for (int i=0;i<accounts.size();i++)
            {
                accountNames[i] = accounts.get(i).name;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(CTAccountMenuActivity.this);
            builder.setTitle("Pick an account");
            builder.setItems(accountNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.e("viewrecord", "More accounts");
                    CTPatronAccount patronAccount = accountManager.getAllStoredAccounts().get(which);
                    Intent intent = new Intent(getApplicationContext(),CTDigitalLibraryCardActivity.class);
                    Gson gson = new Gson();
                    String patronAccountValue = gson.toJson(patronAccount);
                    intent.putExtra("CHOSENACCOUNT", patronAccountValue);
                    startActivity(intent);
                }
            });
            builder.show();
        }
    }

    /**
     * Opens setup with no extras. The setup screen adds any validated account to the shared
     * accountManager, so the counts seen here change after it.
     */
    public void onAccountSetup(View v)
    {
        Intent i = new Intent(CTAccountMenuActivity.this,CTAccountSetupActivity.class);
        startActivity(i);


    }

    /**
     * Cancelable notice for the zero-account case. Close only dismisses it, and the user stays on
     * this menu.
     */
    protected void showAccountConfigurationMessage()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(CTAccountMenuActivity.this);
        builder.setTitle("No Accounts Configured");
        builder.setMessage("You have no accounts configured. You must configure an account before you can access this feature.")
                .setCancelable(true).setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onAccountListing(View v)
    {
        Intent i = new Intent(CTAccountMenuActivity.this,CTAccountListingActivity.class);
        startActivity(i);
    }
}
