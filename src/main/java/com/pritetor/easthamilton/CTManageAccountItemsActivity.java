/*
 * Lists a patron's checkouts or holds, chosen by the "RequestType" extra. The user taps rows to
 * select them, then renews the selected checkouts or cancels the selected holds by record ID
 * through the shared account manager. onCreate picks the backing list and cell layout, registers
 * as the account-items listener and starts the first fetch. The receive callbacks refill the same
 * list object the adapter was built on. itemActionSuccessful shows the server's message and, on
 * success, clears the selection and fetches again, because the stored positions index the old
 * list.
 */
package com.pritetor.easthamilton;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTCheckoutItem;
import com.pritetor.ctaccountsmanager.CTHoldItem;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class CTManageAccountItemsActivity extends CTBaseActivity implements CTAccountManager.CTAccountItemsListener {
    /**
     * Picks which patron list this screen shows and which actions it offers.
     */
    public enum ManageAccountType { CHECKOUTS, HOLDS }

    ListView listView;
    Button btnManage;
    CTAccountItemsAdapter itemsAdapter;
    ManageAccountType requestType;
    CTPatronAccount chosenPatron;
    /**
     * Typed as Object so one adapter class can take either list; each instance fills only the list
     * that matches requestType.
     */
    List<Object> patronCheckouts;
    List<Object> patronHolds;
    /**
     * Adapter positions of the selected rows, kept in tap order. They are indexes into
     * patronCheckouts or patronHolds and only stay meaningful until the list is reloaded.
     */
    ArrayList<Integer> selectedPositions = null;
    TextView lblFines;

    /**
     * Any failure from the account manager, whether from a fetch or a manage action, ends here.
     * The progress dialog is dismissed and a generic error is shown.
     */
    @Override
    public void didFailWithError(String errorMsg, int statusCode) {
        pDialog.cancel();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error")
                .setMessage("There was an error retrieving account details. Please try again later.")
                .setCancelable(true)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void didReceiveCheckouts(List<CTCheckoutItem> checkoutItems, CTPatronAccount patronAccount) {
        pDialog.cancel();
        // The list is cleared and refilled in place because the adapter keeps a reference to this
        // exact object. Assigning a new list would leave the adapter showing the old one.
        patronCheckouts.clear();
        patronCheckouts.addAll(checkoutItems);
        itemsAdapter.notifyDataSetChanged();
        listView.setAdapter(itemsAdapter);
        itemsAdapter.notifyDataSetChanged();
        // Fines are shown with two decimals, so a total of 3.5 displays as "Fines: $3.50".
        lblFines.setText("Fines: $" + String.format("%.2f", patronAccount.totalFines));
        lblFines.setVisibility(View.VISIBLE);
        // The Manage button appears only when at least one checkout was returned; nothing here
        // hides it again.
        if (patronCheckouts.size() > 0) {
            btnManage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors didReceiveCheckouts for holds, refilling patronHolds in place for the same adapter
     * reason.
     */
    @Override
    public void didReceiveHolds(List<CTHoldItem> holdItems, CTPatronAccount patronAccount) {
        pDialog.cancel();
        patronHolds.clear();
        patronHolds.addAll(holdItems);
        itemsAdapter.notifyDataSetChanged();
        listView.setAdapter(itemsAdapter);
        itemsAdapter.notifyDataSetChanged();
        lblFines.setText("Fines: $" + String.format("%.2f", patronAccount.totalFines));
        lblFines.setVisibility(View.VISIBLE);
        if (patronHolds.size() > 0) {
            btnManage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * success is final so the click listener below can read it. On success, closing the dialog
     * clears the selection and fetches the same list type again. On failure the dialog only closes
     * and the selection is kept.
     */
    @Override
    public void itemActionSuccessful(final boolean success, String responseMessage, CTAccountManager.AccountItemAction actionType) {
        pDialog.cancel();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Manage Account")
                .setMessage(responseMessage)
                .setCancelable(true)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (success) {
                            selectedPositions.clear();
                            pDialog = new ProgressDialog(CTManageAccountItemsActivity.this);
                            pDialog.setMessage("Loading...");
                            pDialog.show();
                            if (requestType == ManageAccountType.CHECKOUTS) {
                                accountManager.getCheckouts(chosenPatron);
                            } else {
                                accountManager.getHolds(chosenPatron);
                            }
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Any value other than CHECKOUTS, including a missing extra that yields null, takes the
        // holds path in the if/else checks below.
        requestType = (ManageAccountType) getIntent().getSerializableExtra ("RequestType");
        // The patron arrives as JSON and is reused for every fetch and manage call on this screen.
        chosenPatron = new Gson().fromJson(getIntent().getStringExtra("CHOSENACCOUNT"), CTPatronAccount.class);
        patronCheckouts = new ArrayList<>();
        patronHolds = new ArrayList<>();
        selectedPositions = new ArrayList<>();

        // The adapter is bound to the list that matches requestType. The callbacks refill that
        // same list object later.
        if (requestType == ManageAccountType.CHECKOUTS) {
            screenName = "CHECKOUTS";
            itemsAdapter = new CTAccountItemsAdapter(this, R.layout.cell_checkout, patronCheckouts);
        } else {
            screenName = "HOLDS";
            itemsAdapter = new CTAccountItemsAdapter(this, R.layout.cell_hold, patronHolds);
        }

        setContentView(R.layout.activity_main);
        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_managaccount);
        stub.inflate();

        // As in the other screens, the stub is inflated before the base class onCreate runs.
        super.onCreate(savedInstanceState);

        listView = findViewById(R.id.listView);
        btnManage = findViewById(R.id.btnManage);
        lblFines = findViewById(R.id.lblFines);

        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();
        // Registering before the fetch ensures the checkouts or holds callback is delivered to
        // this activity.
        accountManager.accountItemsListener = this;
        if (requestType == ManageAccountType.CHECKOUTS) {
            accountManager.getCheckouts(chosenPatron);
        } else {
            accountManager.getHolds(chosenPatron);
        }

        // A tap toggles a row's selection. Selected rows are shaded grey, and deselected rows get
        // back their status color.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position,long arg) {
                LinearLayout mainLayout = v.findViewById(R.id.mainLayout);

                if (selectedPositions.contains(position)) {
                    // The cast makes this remove(Object), which deletes the value rather than an
                    // index. With [5, 2] selected, tapping row 2 leaves [5]; remove(2) would
                    // instead address index 2 and throw.
                    selectedPositions.remove((Integer) position);
                    // Restores the unselected color: the overdue shade for overdue checkouts, the
                    // ready shade for ready holds, and white otherwise. Any exception, such as a
                    // failed cast or lookup, falls back to white.
                    try {
                        if (requestType == ManageAccountType.CHECKOUTS) {
                            CTCheckoutItem item = (CTCheckoutItem) patronCheckouts.get(position);
                            if (item.isOverdue) {
                                mainLayout.setBackgroundColor(Color.parseColor("#FFB2B2"));
                            } else {
                                mainLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }
                        } else if (requestType == ManageAccountType.HOLDS) {
                            CTHoldItem item = (CTHoldItem) patronHolds.get(position);
                            if (item.isReady) {
                                mainLayout.setBackgroundColor(Color.parseColor("#c6ffa1"));
                            } else {
                                mainLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }
                        } else {
                            mainLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }
                    } catch (Exception e) {
                        mainLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }
                } else {
                    selectedPositions.add(position);
                    mainLayout.setBackgroundColor(Color.parseColor("#CCCCCC"));
                }
            }
        });

        gaTracker.setScreenName("MANAGE ACCOUNT");
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * With nothing selected, the user is only told to select items. Otherwise checkouts get a
     * dialog with a Renew button, and holds get a list dialog of hold actions.
     */
    public void onManageSelectedItems(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("name", "Manage Selected Items");
        mFirebaseAnalytics.logEvent("user_interaction", bundle);
        if (selectedPositions.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Items Selected")
                    .setMessage("You must select items from the list first.")
                    .setCancelable(true)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            if (requestType == ManageAccountType.CHECKOUTS) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Manage Items")
                        .setCancelable(true)
                        .setPositiveButton("Renew", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // A new progress dialog replaces the shared field, and the
                                // itemActionSuccessful or didFailWithError callback cancels it.
                                pDialog = new ProgressDialog(CTManageAccountItemsActivity.this);
                                pDialog.setMessage("Renewing...");
                                pDialog.show();
                                // Record IDs follow tap order, so tapping rows 3 then 1 sends the
                                // ID of item 3 first.
                                final ArrayList<String> recordIDs = new ArrayList<String>();
                                for (int n : selectedPositions) {
                                    CTCheckoutItem item = (CTCheckoutItem) patronCheckouts.get(n);
                                    recordIDs.add(item.recordId);
                                }
                                // The outcome arrives in itemActionSuccessful, which reports the
                                // response and reloads the checkouts on success.
                                accountManager.manageItems(recordIDs, chosenPatron, CTAccountManager.AccountItemAction.kAccountItemActionRenew);
                                gaTracker.send(new HitBuilders.EventBuilder().setCategory("Button Press").setAction("Renew Checkouts").build());
                                Bundle bundle = new Bundle();
                                bundle.putString("name", "Renew Item");
                                mFirebaseAnalytics.logEvent("user_interaction", bundle);
                            }
                        })
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (requestType == ManageAccountType.HOLDS) {
                // The entries here define the indexes that the click listener switches on.
                ArrayList<String> items = new ArrayList<>();
                items.add("Cancel Holds");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Manage Items")
                        .setCancelable(true)
                        .setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                                final ArrayList<String> recordIDs = new ArrayList<String>();
                                Bundle bundle = new Bundle();
                                // i is the index of the tapped entry in items, so 0 corresponds to
                                // "Cancel Holds".
                                switch (i) {
                                    case 0:
                                        pDialog = new ProgressDialog(CTManageAccountItemsActivity.this);
                                        pDialog.setMessage("Cancelling...");
                                        pDialog.show();
                                        // Selected positions are resolved against patronHolds,
                                        // using the same tap-order rule as renewal.
                                        for (int n : selectedPositions) {
                                            CTHoldItem item = (CTHoldItem) patronHolds.get(n);
                                            recordIDs.add(item.recordId);
                                        }
                                        // The cancel result comes back through
                                        // itemActionSuccessful, which reloads the holds on
                                        // success.
                                        accountManager.manageItems(recordIDs, chosenPatron, CTAccountManager.AccountItemAction.kAccountItemActionCancel);
                                        gaTracker.send(new HitBuilders.EventBuilder().setCategory("Button Press").setAction("Cancel Holds").build());
                                        bundle.putString("name", "Cancel Item");
                                        mFirebaseAnalytics.logEvent("user_interaction", bundle);
                                        break;
                                    case 1:
                                        pDialog = new ProgressDialog(CTManageAccountItemsActivity.this);
                                        pDialog.setMessage("Suspending...");
                                        pDialog.show();
                                        // Collects the selected hold IDs in tap order, the same
                                        // way as the cancel branch.
                                        for (int n : selectedPositions) {
                                            CTHoldItem item = (CTHoldItem) patronHolds.get(n);
                                            recordIDs.add(item.recordId);
                                        }
                                        bundle.putString("name", "Suspend Item");
                                        mFirebaseAnalytics.logEvent("user_interaction", bundle);
                                        // Sends the collected IDs with the freeze action; the
                                        // result arrives in itemActionSuccessful.
                                        accountManager.manageItems(recordIDs, chosenPatron, CTAccountManager.AccountItemAction.kAccountItemActionFreeze);
                                        break;
                                    case 2:
                                        pDialog = new ProgressDialog(CTManageAccountItemsActivity.this);
                                        pDialog.setMessage("Unsuspending...");
                                        pDialog.show();
                                        for (int n : selectedPositions) {
                                            CTHoldItem item = (CTHoldItem) patronHolds.get(n);
                                            recordIDs.add(item.recordId);
                                        }
                                        bundle.putString("name", "Unsuspend Item");
                                        mFirebaseAnalytics.logEvent("user_interaction", bundle);
                                        // Sends the collected IDs with the unfreeze action; the
                                        // result arrives in itemActionSuccessful.
                                        accountManager.manageItems(recordIDs, chosenPatron, CTAccountManager.AccountItemAction.kAccountItemActionUnfreeze);
                                        break;
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
