/*
 * Screen for one patron account, received as Gson JSON in the "CHOSENACCOUNT" extra, that offers
 * the account's checkouts, its holds, or its record on the library website. onCreate decodes the
 * account once and keeps it in chosenPatron. The checkout and hold handlers encode it again and
 * open CTManageAccountItemsActivity with a RequestType extra that names the list to show. Each
 * handler logs a user_interaction analytics event before acting.
 */
package com.pritetor.easthamilton;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

public class CTAccountItemsChoiceActivity extends CTBaseActivity {
    TextView lblPatronName, lblViewRecord;
    CTPatronAccount chosenPatron ;

    //region Initialization
    public void onCreate(Bundle savedInstanceState) {

        //Set the main content layout of the activity
        setContentView(R.layout.activity_main);
        screenName = "VIEW MY RECORD";

        ViewStub stub = (ViewStub) findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_accountchoice);
        stub.inflate();

        super.onCreate(savedInstanceState);

        lblPatronName = (TextView) findViewById(R.id.lblPatronName);

        Intent intent = getIntent();
        String chosenPatronString = intent.getStringExtra("CHOSENACCOUNT");
        // The starting intent must carry this extra; without it fromJson returns null and the
        // setText below fails.
        chosenPatron = new Gson().fromJson(chosenPatronString,CTPatronAccount.class);

        // The header shows the name and the barcode joined by " - ".
        lblPatronName.setText(chosenPatron.name + " - " + chosenPatron.barcode);


        gaTracker.setScreenName("VIEW MY RECORD");
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }
    //endregion

    //region User Interaction
    public void onCheckouts(View view){

        Bundle params = new Bundle();
        params.putString("name", "Show Checkouts");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        Intent intent = new Intent(this, CTManageAccountItemsActivity.class);
        intent.putExtra("CHOSENACCOUNT", new Gson().toJson(chosenPatron));
        // The enum value is stored in the intent as a Serializable extra.
        intent.putExtra("RequestType", CTManageAccountItemsActivity.ManageAccountType.CHECKOUTS);
        startActivity(intent);
    }

    public void onHolds(View view){

        Bundle params = new Bundle();
        params.putString("name", "Show Holds");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        Intent intent = new Intent(this, CTManageAccountItemsActivity.class);
        intent.putExtra("CHOSENACCOUNT",new Gson().toJson(chosenPatron));
        intent.putExtra("RequestType", CTManageAccountItemsActivity.ManageAccountType.HOLDS);
        startActivity(intent);
    }

    public void onViewRecordOnline(View view){

        Bundle params = new Bundle();
        params.putString("name", "View Record Online");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        Intent i = new Intent(Intent.ACTION_VIEW);
        // The URL is looked up under the key "opacAccount" through getWebsiteByKey.
        i.setData(Uri.parse(getWebsiteByKey("opacAccount")));
        startActivity(i);
    }
    //endregion
}
