/*
 * Shows the details of one catalog item, which arrives as JSON in the "ITEM" extra. It asks the
 * catalog service for the item's HTML details and renders the result in a WebView. The action
 * button either opens the online link of a digital item or starts the request flow for a physical
 * one. onCreate registers this activity as the item-details listener before it starts retrieval.
 * It also shows a progress dialog, which each of the two result callbacks cancels.
 */
package com.pritetor.easthamilton;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritetor.ctsearchmanager.CTCatalogServices;
import com.pritetor.ctsearchmanager.CTSearchResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

public class CTItemDetailsActivity extends CTBaseActivity implements CTCatalogServices.CTCatalogServicesItemDetailsListener {
    WebView         webView;
    CTCatalogServices catalogServices;
    CTSearchResult  displayItem;
    TextView        lblActionTitle;
    Button          btnRequest;
    LinearLayout    layoutRequest;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The stub is replaced by the item-details layout before super.onCreate runs, so the full
        // view tree exists by the time the base class setup executes.
        setContentView(R.layout.activity_main);
        screenName = "ITEM DETAILS";
        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_itemdetails);
        stub.inflate();

        super.onCreate(savedInstanceState);

        webView = findViewById(R.id.webView);
        lblActionTitle = findViewById(R.id.lblActionTitle);
        layoutRequest = findViewById(R.id.layoutRequest);

        Bundle b = getIntent().getExtras();

        // The caller must supply an "ITEM" extra holding a JSON-serialized CTSearchResult, because
        // every later step reads fields of displayItem.
        displayItem = new Gson().fromJson(b.getString("ITEM"), CTSearchResult.class);
        if (displayItem.isDigital) {
            lblActionTitle.setText("VIEW ONLINE CONTENT");
        }

        // The listener is assigned before retrieveItemDetails is called, so the result reaches
        // didReceiveItemDetails or didFailWithError on this activity.
        catalogServices = new CTCatalogServices(this);
        catalogServices.setAPIVersion(mApiVersion, currentLibrary.code);
        catalogServices.catalogServicesItemDetailsListener = this;

        // pDialog is a shared inherited field; whichever callback fires cancels it.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();

        catalogServices.retrieveItemDetails(displayItem.recordId);
        // Called with a null view because the method never reads its argument. It flips the detail
        // section once from its layout-declared visibility, for example from GONE to VISIBLE.
        onTouchItemDetails(null);

        gaTracker.setScreenName("ITEM DETAILS");
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Toggles the collapsible detail section and moves the request bar to match. When the section
     * is expanded, the bar is pinned to the parent bottom. When it is collapsed, the bar sits
     * directly below layoutDetails.
     */
    public void onTouchItemDetails(View v)
    {
        RelativeLayout layoutCellContent = findViewById(R.id.layoutCellContent);
        ImageView imgView = findViewById(R.id.imgArrow);
        if (layoutCellContent.getVisibility() == View.GONE) {
            imgView.setImageResource(R.drawable.cell_arrowup_dark);
            layoutCellContent.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) layoutRequest.getLayoutParams();
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // An anchor of 0 removes the BELOW rule, so the bottom alignment is not combined with
            // a stale BELOW constraint.
            rlParams.addRule(RelativeLayout.BELOW, 0);
            // Setting the params again makes the RelativeLayout apply the changed rules on its
            // next layout pass.
            layoutRequest.setLayoutParams(rlParams);
        } else {
            imgView.setImageResource(R.drawable.cell_arrowdown_dark);
            layoutCellContent.setVisibility(View.GONE);
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) layoutRequest.getLayoutParams();
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            rlParams.addRule(RelativeLayout.BELOW, R.id.layoutDetails);
            layoutRequest.setLayoutParams(rlParams);
        }
    }

    /**
     * Digital items open their link in an external ACTION_VIEW handler. Physical items go to the
     * request screen, but only if at least one account is configured; otherwise the user is
     * offered account setup.
     */
    public void onRequestItem(View v) {
        if (displayItem.isDigital) {
            Bundle bundle = new Bundle();
            bundle.putString("name", "View Digital Content");
            mFirebaseAnalytics.logEvent("user_interaction", bundle);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(displayItem.link));
            startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("name", "Request Item");
            mFirebaseAnalytics.logEvent("user_interaction", bundle);
            if (accountManager.numberOfAccounts() > 0) {
                Intent requestIntent = new Intent(this, CTRequestItemActivity.class);
                // The item is serialized again under the same "ITEM" key, so the request screen
                // receives the same JSON shape this activity was given.
                String json = new Gson().toJson(displayItem);
                requestIntent.putExtra("ITEM", json);
                startActivity(requestIntent);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("No Accounts Configured")
                        .setMessage("You currently have no accounts configured. Would you like to set one up now?")
                        .setCancelable(true)
                        .setPositiveButton("Configure", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent accountSetupIntent = new Intent(CTItemDetailsActivity.this, CTAccountSetupActivity.class);
                                startActivity(accountSetupIntent);
                            }
                        })
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    public void didFailWithError(String errorMsg, int statusCode) {
        pDialog.cancel();
        new AlertDialog.Builder(this).setTitle("Error")
                .setMessage("There was an error retrieving the item details. Please try again later.")
                .setPositiveButton("Close", null).show();
    }

    @Override
    public void didReceiveItemDetails(String displayHTML) {
        pDialog.cancel();
        // An empty base URL and history URL are passed, so the HTML is loaded as standalone UTF-8
        // markup.
        webView.loadDataWithBaseURL("", displayHTML, "text/html", "UTF-8", "");
    }
}
