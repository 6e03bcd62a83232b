/*
 * Lets a user enter a barcode and password and checks them through the shared accountManager.
 * onValidate rejects an empty barcode, starts validateCredentials and then shows a progress
 * dialog. The result comes back through validationListener, whose callbacks each close that dialog
 * and, apart from onAccountInvalidated, show an alert. Only onAccountValidated stores the account,
 * with addAccount, and its Close button ends this screen. The listener is built in onCreate and
 * handed to accountManager in onStart, so it becomes the manager's listener each time this screen
 * starts.
 */
package com.pritetor.easthamilton;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.google.android.gms.analytics.HitBuilders;

public class CTAccountSetupActivity extends CTBaseActivity {

    /**
     * Barcode and password fields from the inflated setup layout. They are found in onCreate and
     * read by onValidate.
     */
    EditText txtBarcode;
    EditText txtPassword;
    /**
     * Built once in onCreate; onStart hands it to accountManager.
     */
    CTAccountManager.CTAccountValidationListener validationListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_main);
        screenName = "ACCOUNT SETUP";

        // Inflate your custom layout
        ViewStub v = (ViewStub) findViewById(R.id.includeLayout);
        v.setLayoutResource(R.layout.dialog_accountsetup);
        v.inflate();

        super.onCreate(savedInstanceState);

        try
        {
            // The portrait lock sits in a try, so a failure here is printed and the rest of
            // onCreate still runs.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        txtBarcode = (EditText)findViewById(R.id.txtBarcode);
        txtPassword = (EditText)findViewById(R.id.txtPassword);

        gaTracker.setScreenName("ACCOUNT SETUP");
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

        validationListener = new CTAccountManager.CTAccountValidationListener() {
            @Override
            public void onAccountValidated(CTPatronAccount validatedAccount) {
                // pDialog is the progress dialog shown by onValidate. Each callback cancels it
                // first, so the spinner closes when a result arrives.
                pDialog.cancel();
                // Only this success path stores the account. After it, numberOfAccounts on the
                // account menu counts it.
                accountManager.addAccount(validatedAccount);
                AlertDialog.Builder builder = new AlertDialog.Builder(CTAccountSetupActivity.this);
                builder.setTitle("Success");
                builder.setMessage("This account has been authenticated successfully and is now available for use.")
                        .setCancelable(true).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // finish closes the setup screen only after the user dismisses the success
                        // alert.
                        finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }

            @Override
            public void validationFailed(String failureMessage) {
                pDialog.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(CTAccountSetupActivity.this);
                builder.setTitle("Invalid Information");
                builder.setMessage("The information provided is incorrect. Please try again.")
                        .setCancelable(true).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }

            @Override
            public void validationFailed() {
                pDialog.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(CTAccountSetupActivity.this);
                builder.setTitle("Invalid Information");
                builder.setMessage("The information provided is incorrect. Please try again.")
                        .setCancelable(true).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }

            @Override
            public void onAccountInvalidated(CTPatronAccount failedToValidateAccount) {
                pDialog.cancel();
            }

            @Override
            public void didFailWithError(String errMessage, int statusCode) {
                pDialog.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(CTAccountSetupActivity.this);
                builder.setTitle("Error");
                builder.setMessage("There was an error connecting to the system. Please try again later.")
                        .setCancelable(true).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // CTBaseActivity.onStop lets the listener go; take it back whenever the screen shows
        accountManager.validationListener = validationListener;
    }


    public void onValidate(View v)
    {
        // Each tap is recorded twice: once as a Google Analytics event and once as a Firebase
        // user_interaction event.
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button Press")
                .setAction("Validate Account")
                .build());
        Bundle params = new Bundle();
        params.putString("name", "Validate Account");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        // An empty barcode stops here with an alert, before any request starts or the progress
        // dialog opens.
        if (txtBarcode.getText().toString().length() == 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(CTAccountSetupActivity.this);
            builder.setTitle("No Barcode Provided");
            builder.setMessage("You must provide a barcode.")
                    .setCancelable(true).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }
        if (txtPassword.getText().toString().length() == 0 && currentLibrary.requiresPassword)
        {
            txtPassword.setText("");
        }

        // Both fields are sent as typed text, and the password may be empty.
        accountManager.validateCredentials(txtBarcode.getText().toString(), txtPassword.getText().toString());

        // A new progress dialog replaces pDialog on every tap. The listener callbacks cancel
        // whichever dialog this field holds at that moment.
        pDialog = new ProgressDialog(this);
        pDialog.setTitle("Checking...");


        pDialog.show();


    }
}
