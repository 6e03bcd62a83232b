/*
 * Shows a request screen for one catalog item, lets the user pick a stored patron account and a
 * pickup location, and asks the account manager to place the request. The item arrives as JSON
 * under the "ITEM" extra. onCreate fills the account spinner from the account manager and the
 * pickup spinner from the library configuration, keeping pickupLocationCodes aligned by index with
 * the names shown. onRequestItem shows a progress dialog, registers this activity as the manager's
 * item-request listener and sends the request. The manager answers through didFailWithError or
 * itemRequestSuccessful, and each of them cancels that dialog and shows an alert.
 */
package com.pritetor.easthamilton;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.ctsearchmanager.CTSearchResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CTRequestItemActivity extends CTBaseActivity implements CTAccountManager.CTAccountRequestListener
 {

 	WebView webView;
 	
 	TextView txtTitle;
 	Button btnRequest;
 	 	
 	Spinner spnrAccounts;
 	Spinner spnrLocation;
 	Spinner spnrVolumes;
 	
	JSONArray jsonItems = null;
	
	CTSearchResult displayItem;
	/**
	 * Holds each pickup location's code at the same index as its display name in the location
	 * spinner, so onRequestItem can look up a code from the spinner's selected position.
	 */
	ArrayList<String> pickupLocationCodes = new ArrayList<String>();
	
	SharedPreferences preferences;


	@Override
	protected void onCreate(Bundle savedInstanceState) {


		setContentView(R.layout.activity_main);

		screenName = "REQUEST ITEM";
		
		try {
		    // Force portrait orientation
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch(Exception ex) {
		    ex.printStackTrace();
		}

		// The request layout is inflated into the shared main layout's stub before super.onCreate
		// runs, so its views already exist when the base class sets up.
		ViewStub stub = (ViewStub) findViewById(R.id.includeLayout);
		stub.setLayoutResource(R.layout.dialog_requestitem);
		stub.inflate();
		
		super.onCreate(savedInstanceState);
		
		spnrAccounts = (Spinner)findViewById(R.id.accountSpinner);
		spnrLocation = (Spinner)findViewById(R.id.pickupSpinner);
		spnrVolumes = (Spinner)findViewById(R.id.volumeSpinner);

		Bundle b = getIntent().getExtras();
		
		Gson gson = new Gson();
		// Rebuilds the search result from the JSON string in the "ITEM" extra; its recordId is the
		// value that gets requested and logged.
		displayItem = gson.fromJson(b.getString("ITEM"), CTSearchResult.class); 
		
		
		ArrayList<String> pickupLocations = new ArrayList<String>();
		ArrayList<String> accountNames = new ArrayList<String>();
		
		// Names are added in the order of getAllStoredAccounts, so a spinner position indexes the
		// same list again in onRequestItem.
		for (CTPatronAccount patronAccount :accountManager.getAllStoredAccounts())
		{
			accountNames.add(patronAccount.name);
		}
				
		
		try {
			// Each key of the "pickupLocations" object becomes a display name and its value
			// becomes the code, so {"Main": "MN"} gives the name "Main" at index 0 and the code
			// "MN" at index 0.
			for (int i=0; i<configLibraryInformation.getJSONObject("pickupLocations").names().length(); i++)
			{		
			    pickupLocations.add(configLibraryInformation.getJSONObject("pickupLocations").names().getString(i));
			    pickupLocationCodes.add(configLibraryInformation.getJSONObject("pickupLocations").getString(pickupLocations.get(i)));
			    
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ArrayAdapter<String> accountsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accountNames);
		accountsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnrAccounts.setAdapter(accountsAdapter);
		
		ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pickupLocations);
		locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnrLocation.setAdapter(locationAdapter);

		gaTracker.setScreenName("REQUEST ITEM");
		gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
	

	}

	
	/**
	 * Button handler that validates the selections, sends the request and logs analytics; the
	 * result comes back later through one of the listener callbacks below.
	 */
	public void onRequestItem(View v)
	{
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Requesting...");
		pDialog.show();

		int accountPosition = spnrAccounts.getSelectedItemPosition();
		// A spinner reports a negative position when nothing is selected, as with no stored
		// accounts; that case, or an account position past the manager's count, ends through
		// itemRequestSuccessful with a null account, so the progress dialog still closes.
		if (accountPosition < 0 || accountPosition >= accountManager.numberOfAccounts() || spnrLocation.getSelectedItemPosition() < 0) {
			itemRequestSuccessful(false, "An account and a pickup location are needed to request an item.", null);
			return;
		}

		String pickupLocationCode = pickupLocationCodes.get(spnrLocation.getSelectedItemPosition());

		CTPatronAccount account = accountManager.getAllStoredAccounts().get(accountPosition);
		// The listener has to be set before requestItem so that the manager's callback reaches
		// this activity.
		accountManager.itemRequestListener = this;

		// The volume argument is always an empty string; the volume spinner is looked up in
		// onCreate but never read.
		accountManager.requestItem(displayItem.recordId, account, pickupLocationCode, "");

		// Log event to Firebase
		Bundle bundle = new Bundle();
		bundle.putString("name", "Request Item");
		bundle.putString("item_id", displayItem.recordId);
		bundle.putString("pickup_location", pickupLocationCode);
		bundle.putString("volume_id", "");

		mFirebaseAnalytics.logEvent("user_interaction", bundle);

		gaTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Button Press")
				.setAction("Request Item")
				.setLabel(displayItem.recordId)
				.build());
	}
	
	/*
	 * Request/Credential Callbacks
	 */
	@Override
	public void didFailWithError(String errorMessage, int statusCode) {
		
		// Closes the progress dialog that onRequestItem opened before sending the request.
		pDialog.cancel();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error Requesting Item")
				.setMessage(errorMessage)
				.setCancelable(true)
				.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	@Override
	public void itemRequestSuccessful(boolean requestSuccessful, String requestMessage, CTPatronAccount userAccount) {
		
		pDialog.cancel();
		
		// The same alert serves both outcomes, and only its title depends on the flag; the
		// manager's message is shown as is.
		String title = requestSuccessful ? "Request Successful" : "Unable to Request";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setMessage(requestMessage)
				.setCancelable(true)
				.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		
	}

}
