/*
 * Lists the stored patron accounts and lets the user add or remove one. onCreate fetches the
 * accounts once into patronAccounts and binds them to a CTAccountListingAdapter. Each row's remove
 * button carries its position as a tag. removeAccount uses that tag to find the account and, after
 * the user confirms, removes it by barcode through the account manager. After a removal or on
 * resume, notifyDataSetChanged redraws the rows from the list object fetched in onCreate.
 */
package com.pritetor.easthamilton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ListView;

import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.google.android.gms.analytics.HitBuilders;

import java.util.List;

public class CTAccountListingActivity extends CTBaseActivity {
    ListView listView;
    Button btnAddAccount;
    /**
     * The adapter holds this same list object; row positions index into it.
     */
    List<CTPatronAccount> patronAccounts = null;
    CTAccountListingAdapter accountListingAdapter;

    //region Initialization
    public void onCreate(Bundle savedInstanceState) {

        //Set the main content layout of the activity
        setContentView(R.layout.activity_main);
        screenName = "ACCOUNTS";
        ViewStub stub = (ViewStub) findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_accountlisting);
        stub.inflate();

        super.onCreate(savedInstanceState);

        listView = (ListView) findViewById(R.id.listView);
        btnAddAccount = (Button) findViewById(R.id.btnAddAccount);

        patronAccounts = accountManager.getAllStoredAccounts();
        Log.e("ACCOUNTS", patronAccounts.toString());
        accountListingAdapter = new CTAccountListingAdapter(this, R.layout.cell_account, patronAccounts);
        accountListingAdapter.notifyDataSetChanged();
        listView.setAdapter(accountListingAdapter);
        accountListingAdapter.notifyDataSetChanged();


        gaTracker.setScreenName("ACCOUNTS");
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }
    //endregion

    //region Lifecycle
    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows when the user comes back from another screen, such as account setup.
        accountListingAdapter.notifyDataSetChanged();
    }
    //endregion

    public void onAddAccount(View view){

        Bundle params = new Bundle();
        params.putString("name", "Add Account");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        Intent intent = new Intent(this,CTAccountSetupActivity.class);

        startActivity(intent);

    }

    public void removeAccount(View view){

        Bundle params = new Bundle();
        params.putString("name", "Remove Account");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        // The tag is the row position set in CTAccountListingAdapter.getView, so it indexes
        // patronAccounts directly.
        Integer index = (Integer) view.getTag();
        // Declared final so the dialog listener below can still use it after this method returns.
        final CTPatronAccount account = patronAccounts.get(index);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Accounts Configured").
                setMessage("You have no accounts configured. You must configure an account before you can access this feature.")
                .setCancelable(true)
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Runs only when the user confirms; the Cancel button just closes the
                        // dialog.
                        accountManager.removeAccountWithBarcode(account.barcode);
                        accountListingAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();


    }
}
