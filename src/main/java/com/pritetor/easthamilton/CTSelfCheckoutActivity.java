/*
 * Self-checkout screen in which the camera barcode scanner, or a manual barcode dialog, sends each
 * barcode to the account manager's checkoutItem for the patron passed as JSON under
 * "CHOSENACCOUNT". The manager answers through circulationRequestSuccessful or didFailWithError.
 * Both close the progress dialog and restart the camera for the next item, and only the success
 * callback appends a result Bundle to patronCheckouts, which CTSelfCheckoutAdapter shows in the
 * list. Flash, autofocus, the selected formats and the camera id are carried across recreation
 * through the saved-instance bundle. onReceipt turns the successful entries into an HTML email
 * body.
 */
package com.pritetor.easthamilton;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class CTSelfCheckoutActivity extends CTBaseActivity
		implements ZXingScannerView.ResultHandler, CTAccountManager.CTItemCirculationListener {

	private ZXingScannerView mScannerView;

	/**
	 * Keys under which the scanner settings are saved and restored.
	 */
	private static final String FLASH_STATE = "FLASH_STATE";
	private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
	private static final String SELECTED_FORMATS = "SELECTED_FORMATS";
	private static final String CAMERA_ID = "CAMERA_ID";

	private boolean mFlash;
	private boolean mAutoFocus;
	/**
	 * Indices into ZXingScannerView.ALL_FORMATS; null or empty means every format, and
	 * setupFormats fills it in that case.
	 */
	private ArrayList<Integer> mSelectedIndices;
	/**
	 * Stays -1 when no camera id was saved, and is passed as is to startCamera.
	 */
	private int mCameraId = -1;

	ListView listView;
	CTPatronAccount chosenPatron;

	CTSelfCheckoutAdapter checkoutsAdapter;
	List<Bundle> patronCheckouts;

	Button btnManage;
	Button btnReceipt;


	@Override
	public void onCreate(Bundle state) {


		setContentView(R.layout.activity_main);

		screenName = "SELF CHECKOUT";
		ViewStub stub = (ViewStub) findViewById(R.id.includeLayout);
		stub.setLayoutResource(R.layout.layout_selfcheck);
		stub.inflate();

		super.onCreate(state);

		patronCheckouts = new ArrayList<Bundle>();

		btnManage = (Button) findViewById(R.id.btnManage);
		btnReceipt = (Button) findViewById(R.id.btnReceipt);
		listView = (ListView) findViewById(R.id.listView);

		// Restored values fall back to flash off, autofocus on, all formats and camera -1, the
		// same as for a fresh start.
		if (state != null) {
			mFlash = state.getBoolean(FLASH_STATE, false);
			mAutoFocus = state.getBoolean(AUTO_FOCUS_STATE, true);
			mSelectedIndices = state.getIntegerArrayList(SELECTED_FORMATS);
			mCameraId = state.getInt(CAMERA_ID, -1);
		} else {
			mFlash = false;
			mAutoFocus = true;
			mSelectedIndices = null;
			mCameraId = -1;
		}



		ViewGroup contentFrame = (ViewGroup) findViewById(R.id.cameraPreview);
		mScannerView = new ZXingScannerView(this);
		// setupFormats must run after the scanner view exists, or its null check would skip
		// setFormats.
		setupFormats();

		contentFrame.addView(mScannerView);



		// Checkout results from the manager come back to this activity through the callbacks
		// below.
		accountManager.itemCirculationListener = this;


		Gson gson = new Gson();
		chosenPatron = gson.fromJson(getIntent().getStringExtra("CHOSENACCOUNT"), CTPatronAccount.class);


		// The adapter wraps patronCheckouts but is only attached to the list when the first result
		// arrives.
		checkoutsAdapter = new CTSelfCheckoutAdapter(this, R.layout.cell_selfcheck, patronCheckouts);

		gaTracker.setScreenName("SELF CHECKOUT");
		gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

	}

	@Override
	public void onResume() {
		super.onResume();
		// The camera starts here and stops in onPause, so it is held only while the screen is in
		// the foreground.
		mScannerView.setResultHandler(this);
		mScannerView.startCamera(mCameraId);
		mScannerView.setFlash(mFlash);
		mScannerView.setAutoFocus(mAutoFocus);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean(FLASH_STATE, mFlash);
		state.putBoolean(AUTO_FOCUS_STATE, mAutoFocus);
		state.putIntegerArrayList(SELECTED_FORMATS, mSelectedIndices);
		state.putInt(CAMERA_ID, mCameraId);
	}

	@Override
	public void handleResult(Result rawResult) {
		Log.e("RESULT", rawResult.getText()); // Prints scan results

		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Checking Out...");
		pDialog.show();

		// No progress check is made here; scanning resumes only when a callback re-registers this
		// handler and restarts the camera.
		accountManager.checkoutItem(rawResult.getText(),chosenPatron);
	}


	public void setupFormats() {
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		// With no saved selection, every format is chosen: if ALL_FORMATS has 5 entries, the
		// indices become 0 to 4.
		if (mSelectedIndices == null || mSelectedIndices.isEmpty()) {
			mSelectedIndices = new ArrayList<Integer>();
			for (int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++) {
				mSelectedIndices.add(i);
			}
		}

		for (int index : mSelectedIndices) {
			formats.add(ZXingScannerView.ALL_FORMATS.get(index));
		}
		if (mScannerView != null) {
			mScannerView.setFormats(formats);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mScannerView.stopCamera();
	}

	/*
	 * Request/Credential Callbacks
	 */
	@Override
	public void didFailWithError(String errorMessage, int statusCode) {

		pDialog.cancel();

		// scan again, as after a completed request
		mScannerView.setResultHandler(this);
		mScannerView.startCamera(mCameraId);
		mScannerView.setFlash(mFlash);
		mScannerView.setAutoFocus(mAutoFocus);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The alert text is fixed, and the manager's errorMessage is not shown.
		builder.setTitle("Error")
				.setMessage("There was an error retrieving account details. Please try again later.")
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
	public void circulationRequestSuccessful(boolean circulationSuccessful, String transactionMessage, CTAccountManager.CirculationAction circulationType, String itemBarcode, String itemTitle, String dueDate) {
		pDialog.cancel();

		mScannerView.setResultHandler(this);
		mScannerView.startCamera(mCameraId);
		mScannerView.setFlash(mFlash);
		mScannerView.setAutoFocus(mAutoFocus);

		Bundle result = new Bundle();
		// Failed checkouts are stored as well, so the list can show their barcode; the receipt
		// later filters them out.
		result.putBoolean("success", circulationSuccessful);
		result.putString("barcode", itemBarcode);
		result.putString("title", itemTitle);
		result.putString("dueDate", dueDate);

		patronCheckouts.add(result);
		checkoutsAdapter.notifyDataSetChanged();

		// Attaches the adapter again on every result, which also covers the first result, when the
		// list has no adapter yet.
		listView.setAdapter(checkoutsAdapter);

		checkoutsAdapter.notifyDataSetChanged();
	}

	public void onManualEntry(View view) {
		// Log event to Firebase
		Bundle bundle = new Bundle();
		bundle.putString("name", "Manual Selfcheckout Entry");

		mFirebaseAnalytics.logEvent("user_interaction", bundle);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Enter Barcode");

		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);

		final EditText barcodeInput = new EditText(this);
		barcodeInput.setHint("Barcode Here");
		barcodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		layout.addView(barcodeInput);

		builder.setView(layout);


		// The positive button only dismisses the dialog; the checkout runs from the negative
		// button.
		builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});

		builder.setNegativeButton("Checkout", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();

				pDialog = new ProgressDialog(CTSelfCheckoutActivity.this);
				pDialog.setMessage("Checking Out...");
				pDialog.show();

				// Whatever was typed, including empty text, is sent to checkoutItem for the same
				// patron as a scanned barcode.
				accountManager.checkoutItem(barcodeInput.getText().toString(), chosenPatron);
			}
		});

		AlertDialog alertDialog = builder.show();
		TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
		// The dialog has no message set, so this view may be missing; the null check guards that.
		if (messageText != null) {
			messageText.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		alertDialog.show();
	}

	public void onReceipt(View view) {
		// Log event to Firebase
		Bundle bundle = new Bundle();
		bundle.putString("name", "Send Self Checkout Receipt");

		mFirebaseAnalytics.logEvent("user_interaction", bundle);

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "HEPL Checkout Receipt");

		Spanned emailBody = buildCheckoutReceipt();
		// The body is passed as styled text built from HTML, so apps that accept Spanned extras
		// keep the bold and italic formatting.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);

		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
		}
	}

	private Spanned buildCheckoutReceipt() {

		String receiptText = "<h><b><u>HEPL LIBRARY CHECKOUT RECEIPT</u></b></h><body>";

		// Only successful entries go into the receipt: two successes and one failure give two
		// paragraphs, each with a title and a due date.
		for (Bundle result: patronCheckouts) {
			if (result.getBoolean("success")) {
				receiptText += "<p><b>" + result.getString("title") + "</b><br>";
				receiptText += "<i>Due Date:" + result.getString("dueDate") + "</i></p>";
			}
		}

		receiptText += "</body>";

		return Html.fromHtml(receiptText);
	}
}
