/*
 * Base screen that other activities extend: on creation it reads library.json and
 * androidinterface.json, makes the first library entry the active library, hands the API version
 * and library code to the shared account manager, finds the banner, bar and title views by id,
 * styles them from the interface config, and obtains the analytics trackers. Its public
 * View-taking methods are button handlers that log a Firebase "user_interaction" event and then
 * open maps, the dialer, email, SMS, other screens or an account picker. ISBN lookups start from
 * the ZXing scanner, whose result arrives in onActivityResult, or from a manual entry dialog; both
 * show pDialog and register this activity as the CTCatalogServices listener, whose callbacks
 * dismiss it. Self-checkout first asks for camera permission and continues in
 * onRequestPermissionsResult once it is granted.
 */
package com.pritetor.easthamilton;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.ctsearchmanager.CTCatalogServices;
import com.pritetor.ctsearchmanager.CTSearchResult;
import com.pritetor.ctutilities.CTConfigurationManager;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CTBaseActivity extends Activity implements CTCatalogServices.CTCatalogServicesISBNLookupListener {

    /**
     * Request code passed to requestPermissions in onSelfCheckout and matched again in
     * onRequestPermissionsResult.
     */
    private static final int CAMERA_PERMISSION = 100;
    protected ImageView imgBanner;
    protected LinearLayout topNavBar;
    protected LinearLayout bottomToolbar;
    /**
     * Built from the first entry of the "libraries" array; the contact, directions, website and
     * lookup handlers all read its fields.
     */
    protected CTLibrary currentLibrary;
    /**
     * Read from library.json and sent, together with the library code, to the account manager and
     * to each catalog services instance.
     */
    protected String mApiVersion;
    protected TextView lblTopTitle;
    /**
     * Shown as the bar title by layoutUI and reported to Firebase in onResume; layoutUI runs
     * inside onCreate, so a value assigned after super.onCreate returns reaches the title only if
     * layoutUI is called again.
     */
    protected String screenName;
    /**
     * Replaced on every ISBN lookup and dismissed by whichever lookup callback fires.
     */
    protected ProgressDialog pDialog;
    public FirebaseAnalytics mFirebaseAnalytics;

    protected Tracker gaTracker;

    JSONObject configLibraryInformation;
    JSONObject configInterface;
    CTConfigurationManager configurationManager;
    CTAccountManager accountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        configurationManager = new CTConfigurationManager(this);
        configLibraryInformation = configurationManager.JSONConfigurationFileAsObject("library.json");
        configInterface = configurationManager.JSONConfigurationFileAsObject("androidinterface.json");

        try {
            // If a key is missing, the JSONException is printed and execution continues with
            // mApiVersion and currentLibrary still unset.
            mApiVersion = configLibraryInformation.getString("apiVersion");
            // the first library in the list is the active one
            currentLibrary = new CTLibrary(configLibraryInformation.getJSONArray("libraries").getJSONObject(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // One account manager is shared across screens, so the API version and library code set
        // here apply to every screen that uses it.
        accountManager = CTAccountManager.sharedInstance(this);
        accountManager.setAPIVersion(mApiVersion, currentLibrary.code);

        // These lookups only find views if a content view is already set when super.onCreate runs.
        imgBanner = (ImageView) findViewById(R.id.imgBanner);
        topNavBar = (LinearLayout) findViewById(R.id.topNavBar);
        bottomToolbar = (LinearLayout) findViewById(R.id.bottomToolbar);
        lblTopTitle = (TextView) findViewById(R.id.lblTopTitle);

        // Must come after the view lookups above, since layoutUI styles those views.
        layoutUI();

        CTApplication application = (CTApplication) getApplication();
        gaTracker = application.getTracker();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same screenName is passed as both the screen name and the screen class override.
        mFirebaseAnalytics.setCurrentScreen(this, screenName, screenName);
    }

    @Override
    protected void onStop() {
        // Detaches this screen from the account manager's validation callbacks while it is
        // stopped.
        accountManager.validationListener = null;
        super.onStop();
    }

    /**
     * Static so any activity can call it; it hides the soft keyboard for whichever window
     * currently has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // A flags value of 0 requests a plain hide with no special conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Three separate try blocks let a missing banner, colour or font section fail on its own
     * without stopping the other steps.
     */
    protected void layoutUI()
    {
        try {

            JSONObject imgObject = configInterface.getJSONObject("images").getJSONObject("tablet");
            // The config names a file, so ".png" is stripped to get the drawable resource name,
            // e.g. "banner.png" becomes "banner"; getIdentifier returns 0 when no such drawable
            // exists.
            int imgBannerID = getResources().getIdentifier(imgObject.getString("bannerImage").replace(".png", ""), "drawable", getPackageName());
            imgBanner.setImageResource(imgBannerID);
            imgBanner.setAdjustViewBounds(true);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        // Set the navigation bar and bottom toolbar colour.
        try
        {
            JSONObject colourObject = configInterface.getJSONObject("barColors");
            // The top bar and bottom toolbar share one colour, e.g. red 200, green 30, blue 30
            // gives Color.rgb(200, 30, 30).
            topNavBar.setBackgroundColor(Color.rgb(colourObject.getInt("red"),
                    colourObject.getInt("green"),
                    colourObject.getInt("blue")));

            bottomToolbar.setBackgroundColor(Color.rgb(colourObject.getInt("red"),
                    colourObject.getInt("green"),
                    colourObject.getInt("blue")));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // Set the navigation bar text colour.
        try
        {
            // If "barFont" is missing this throws before the title text is set, so the title stays
            // empty as well as uncoloured, and the error is swallowed silently.
            JSONObject fontObject = configInterface.getJSONObject("barFont");

            lblTopTitle.setText(screenName);
            lblTopTitle.setTextColor(Color.rgb(fontObject.getInt("red"),
                    fontObject.getInt("green"),
                    fontObject.getInt("blue")));
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Returns the library's default website unless customWebsites holds an entry for key; a
     * missing key is only logged, and the default is returned.
     */
    protected String getWebsiteByKey(String key)
    {
        String customWebsite = "";

        // First Time through, set the default website and then try to grab an overridden website
        // if it exists within the library json file.
        customWebsite = currentLibrary.website;

        try {
            customWebsite = currentLibrary.customWebsites.getString(key);
        } catch (JSONException e) {
            Log.e("getWebsiteByKey", "Website Not Found: " + key);
        }

        return customWebsite;
    }
    /**
     * Collects the object's keys in the JSONObject's own iteration order, which then becomes the
     * order of items in the pickers built from it.
     */
    public ArrayList<String> returnStringKeys(JSONObject jObject) {

        ArrayList<String> jsonKeys = new ArrayList<String>();

        for (Iterator<String> iter = jObject.keys(); iter.hasNext(); ) {
            String key = iter.next();
            Log.e("key", key);
            jsonKeys.add(key);
        }

        return jsonKeys;
    }

    /**
     * Opens Google Maps directions: more than one address shows a picker of address names, exactly
     * one goes straight to maps, and zero does nothing.
     */
    public void displayDirections(View v)
    {
        Bundle params = new Bundle();
        params.putString("name", "Library Directions");
        mFirebaseAnalytics.logEvent("user_interaction",params);

        Intent intent = null;

        final JSONObject addressObject = currentLibrary.addresses;

        if(addressObject.length() > 1)
        {
            final ArrayList<String> addressKeys = returnStringKeys(addressObject);
            // Item indexes match addressKeys indexes because both come from the same list, so the
            // click index can pick the key directly.
            final CharSequence[] items = addressKeys.toArray(new CharSequence[addressKeys.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Address");

            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                    Intent routeIntent = null;
                    try {

                        String addressKey = addressKeys.get(item);
                        Log.e("Key", addressKey);

                        // Uri.encode escapes spaces and punctuation in the address so it fits
                        // safely into the daddr query parameter.
                        routeIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(addressObject.getString(addressKey))));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    startActivity(routeIntent);
                }
            });
            builder.show();
        }
        else if (addressObject.length() == 1)
        {
            try {
                // The single-address case reads the key "main" rather than whichever key happens
                // to be present.
                intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(addressObject.getString("main"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            startActivity(intent);
        }
    }

    /**
     * The picker only lists the channels the library actually has: phones, emails, or SMS when
     * SMSEnabled reports true.
     */
    public void showContactOptions(View v)
    {
        Bundle params = new Bundle();
        params.putString("name", "Show Contact Options");
        mFirebaseAnalytics.logEvent("user_interaction",params);
        final ArrayList<String> contactOptions = new ArrayList<String>();

        if(currentLibrary.phones.length() > 0)
        {
            contactOptions.add("Call Us");
        }
        if(currentLibrary.emails.length() > 0)
        {
            contactOptions.add("Email Us");
        }
        if(currentLibrary.SMSEnabled())
        {
            contactOptions.add("Text Us");
        }

        final CharSequence[] items = contactOptions.toArray(new CharSequence[contactOptions.size()]);

        String title = "Contact the Library";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // Dispatch compares the label text, so these strings must stay identical to the
                // ones added above.
                String selectedOption = contactOptions.get(item);

                if(selectedOption.equalsIgnoreCase("Call Us"))
                {
                    // A null View is passed because onDial never reads its argument.
                    onDial(null);
                }

                if(selectedOption.equalsIgnoreCase("Email Us"))
                {
                    onEmail(null);
                }

                if(selectedOption.equalsIgnoreCase("Text Us"))
                {
                    // The smsto URI targets the library's SMS number, and sms_body pre-fills the
                    // message with the library's text code.
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + currentLibrary.smsNumber));
                    smsIntent.putExtra("sms_body", currentLibrary.smsTextCode);
                    startActivity(smsIntent);
                }

                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();

        alert.show();
    }

    public void onHomeWebsite(View v)
    {
        Bundle params = new Bundle();
        params.putString("name", "Home Website");
        mFirebaseAnalytics.logEvent("user_interaction",params);
        // Uses the "website" override from customWebsites when present, otherwise the library's
        // default website.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(getWebsiteByKey("website")));
        startActivity(intent);
    }

    public void onConnectWithUs(View v)
    {
        Intent intent = new Intent(this, ConnectActivity.class);
        startActivity(intent);
    }

    /**
     * Same pattern as displayDirections: a picker when several numbers exist, a direct dial of
     * "main" when exactly one exists, and nothing when none.
     */
    public void onDial(View v)
    {
        Bundle params = new Bundle();
        params.putString("name", "Dial Phone");
        mFirebaseAnalytics.logEvent("user_interaction",params);

        String phoneNumber = "";

        final JSONObject phoneNumberObject = currentLibrary.phones;

        if(phoneNumberObject.length() > 1)
        {
            final ArrayList<String> phoneNumberKeys = returnStringKeys(phoneNumberObject);
            final CharSequence[] items = phoneNumberKeys.toArray(new CharSequence[phoneNumberKeys.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Phone Number");

            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                    String phoneNumber = "";
                    try {
                        String phoneNumberKey = phoneNumberKeys.get(item);
                        phoneNumber = ("tel://" + phoneNumberObject.getString(phoneNumberKey)).replace("-", "");
                        Log.e("Phone #", phoneNumber);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    dialPhoneNumber(phoneNumber);
                }
            });
            builder.show();
        }
        else if (phoneNumberObject.length() == 1)
        {
            try {
                phoneNumber = ("tel://" + phoneNumberObject.getString("main")).replace("-", "");
                Log.e("Phone #", phoneNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dialPhoneNumber(phoneNumber);
        }

    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and does not place the call; a
     * missing dialer app shows a toast instead of crashing.
     */
    private void dialPhoneNumber(String phoneNumber)
    {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber)));
        } catch (ActivityNotFoundException anfe)
        {
            Toast toast = Toast.makeText( CTBaseActivity.this, "You have no phone apps installed or configured.", Toast.LENGTH_LONG );
            toast.show();
        }
    }

    /**
     * Sends to the "main" email address; if that key is absent, the address stays empty and the
     * chooser still opens.
     */
    public void onEmail(View v)
    {
        Bundle params = new Bundle();
        params.putString("name", "Send Email");
        mFirebaseAnalytics.logEvent("user_interaction",params);

        String emailAddress = "";

        try {
            emailAddress = currentLibrary.emails.getString("main");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Body");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        // The chooser lets the user pick which mail app handles the SENDTO intent.
        startActivity(Intent.createChooser(emailIntent, "Send email"));
    }

    /**
     * Converts dp to pixels using the system display density and truncates the result, e.g. 10 dp
     * at density 2.625 gives 26.25, which becomes 26.
     */
    public static int densityPixelsToPixels(int densityPixels) {

        Resources r = Resources.getSystem();

        float px = densityPixels * r.getDisplayMetrics().density;

        return (int) px;

    }

    public void onHome(View v)
    {
        Bundle params = new Bundle();
        params.putString("name", "Home");
        mFirebaseAnalytics.logEvent("user_interaction",params);
        Intent intent = new Intent(this, HomeActivity.class);
        // With CLEAR_TOP, an existing HomeActivity in the task is brought forward and the
        // activities above it are finished, instead of a new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    public void onSearchCatalog(View v)
    {
        Bundle params = new Bundle();
        params.putString("name", "Search Catalog");
        mFirebaseAnalytics.logEvent("user_interaction",params);
        Intent intent = new Intent(this, SearchCatalogActivity.class);
        startActivity(intent);
    }

    public void onAccount(View v)
    {
        Bundle params = new Bundle();
        params.putString("name", "Account");
        mFirebaseAnalytics.logEvent("user_interaction",params);
        Intent intent = new Intent(this, AccountMenuActivity.class);
        startActivity(intent);
    }

    /**
     * With zero accounts it shows an alert and returns; with one it opens the card directly; with
     * more it first shows a picker of account names; the chosen account goes to the card screen as
     * Gson JSON under "CHOSENACCOUNT".
     */
    public void onDigitalLibraryCard(View v){

        Bundle params = new Bundle();
        params.putString("name", "Digital Library Card");
        mFirebaseAnalytics.logEvent("user_interaction",params);

        if (accountManager.numberOfAccounts() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Accounts Configured");
            builder.setMessage("You have no accounts configured. You must configure an account before you can access this feature.")
                    .setCancelable(true).setPositiveButton("Close",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }
        if(accountManager.numberOfAccounts() == 1){
            Log.e("viewrecord", "More accounts");
            CTPatronAccount chosenAccount = accountManager.getAllStoredAccounts().get(0);

            Intent intent = new Intent(this, CTDigitalLibraryCardActivity.class);
            String json = new Gson().toJson(chosenAccount);
            intent.putExtra("CHOSENACCOUNT", json);
            startActivity(intent);
        }
        if(accountManager.numberOfAccounts() > 1)
        {
            final List<CTPatronAccount> accounts = accountManager.getAllStoredAccounts();

            //Generate list
            CharSequence[] items = new CharSequence[accounts.size()];
            for(int i = 0; i < accounts.size(); ++i)
            {
                CTPatronAccount account = accounts.get(i);
                items[i] = account.name;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pick an account");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.e("viewrecord", "More accounts");
                    // The list is fetched again and indexed by the click position, which relies on
                    // it keeping the same order as the list used to build the labels.
                    CTPatronAccount chosenAccount = accountManager.getAllStoredAccounts().get(id);

                    Intent intent = new Intent(getApplicationContext(), CTDigitalLibraryCardActivity.class);
                    String json = new Gson().toJson(chosenAccount);
                    intent.putExtra("CHOSENACCOUNT", json);
                    startActivity(intent);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Devices without a camera go straight to manual entry; devices with one are asked to choose
     * between the scanner and typing.
     */
    public void onScanISBN( final View v )
    {
        Bundle params = new Bundle();
        params.putString("name", "Scan ISBN");
        mFirebaseAnalytics.logEvent("user_interaction",params);

        // check if camera built into the device
        PackageManager pm = getPackageManager();
        if ( pm.hasSystemFeature( PackageManager.FEATURE_CAMERA ) )
        {
            // pop up an alert view with options on how to add items
            AlertDialog.Builder builder = new AlertDialog.Builder( this );

            builder.setTitle( "Scan ISBN" );
            builder.setMessage( "Would you like to scan an ISBN using your device camera, or enter it manually?" );
            builder.setPositiveButton( "Use Camera", new DialogInterface.OnClickListener() {

                @Override
                public void onClick( DialogInterface dialogInterface, int i )
                {
                    // Launches the ZXing scanner; the scanned text comes back through
                    // onActivityResult.
                    new IntentIntegrator( CTBaseActivity.this ).initiateScan();
                }
            } );

            builder.setNegativeButton( "Manually", new DialogInterface.OnClickListener() {

                @Override
                public void onClick( DialogInterface dialogInterface, int i )
                {
                    enterManualISBN();
                }
            } );

            builder.show();
        }
        else
        {
            enterManualISBN();
        }
    }

    /**
     * Builds the entry dialog with its buttons swapped from their usual roles: the positive button
     * is Cancel and the negative button starts the search.
     */
    public void enterManualISBN( )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        builder.setTitle( "Enter ISBN" );
        builder.setMessage( "Enter the ISBN you want to search for below." );

        LinearLayout layout = new LinearLayout( this );
        layout.setGravity( Gravity.CENTER );
        layout.setOrientation( LinearLayout.VERTICAL );

        final EditText isbnInput = new EditText( this );
        isbnInput.setHint( "Enter ISBN Here" );
        // A number input type brings up a digit keypad for the field.
        isbnInput.setInputType( InputType.TYPE_CLASS_NUMBER );
        layout.addView( isbnInput );

        builder.setView( layout );

        builder.setPositiveButton( "Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialogInterface, int i )
            {
                dialogInterface.dismiss();
            }
        } );

        builder.setNegativeButton( "Search", new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialogInterface, int i )
            {
                dialogInterface.dismiss();

                // look up the entered ISBN through the catalog services
                CTCatalogServices catalogServices = new CTCatalogServices( CTBaseActivity.this );
                catalogServices.setAPIVersion( mApiVersion, currentLibrary.code );
                catalogServices.catalogServicesISBNLookupListener = CTBaseActivity.this;

                pDialog = new ProgressDialog( CTBaseActivity.this );
                pDialog.setMessage( "Searching..." );
                pDialog.show();

                // The raw entered text is sent as is, with no length or digit check before the
                // lookup.
                catalogServices.lookupISBN( isbnInput.getText().toString() );
            }
        } );

        // builder.show() creates and shows the dialog; the message view only exists after that,
        // which is why the centring step comes afterwards.
        Dialog dialog = builder.show();

        TextView messageTxt = (TextView) dialog.findViewById( android.R.id.message );
        messageTxt.setGravity( Gravity.CENTER_HORIZONTAL );
        dialog.show();
    }

    @Override
    public void didFailWithError( String errorMessage, int errorCode )
    {
        // A failure only removes the spinner; no message is shown to the user.
        pDialog.dismiss();
    }

    @Override
    public void didReceiveISBNResult( CTSearchResult result )
    {
        pDialog.dismiss();

        // The found item is serialised with Gson and passed to the details screen under "ITEM".
        Intent intent = new Intent( getApplicationContext(), CTItemDetailsActivity.class );
        String json = new Gson().toJson( result );
        intent.putExtra( "ITEM", json );
        startActivity( intent );
    }

    @Override
    public void lookupError( String message )
    {
        // Unlike didFailWithError, this path shows the service's message in an alert.
        pDialog.dismiss();

        // Tell the user the item could not be found by its ISBN
        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        builder.setTitle( "Unable to Find ISBN" );
        builder.setMessage( message );

        builder.setPositiveButton( "Close", new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialogInterface, int i )
            {
                dialogInterface.dismiss();
            }
        } );

        builder.show();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // parseActivityResult returns null for results that did not come from the scanner; those
        // are passed on to super.
        IntentResult scanResult = IntentIntegrator.parseActivityResult( requestCode, resultCode, data );

        if ( scanResult != null )
        {
            // A non-null result with null contents means the scan was cancelled, so nothing
            // happens.
            if ( scanResult.getContents() != null )
            {
                // look up the scanned ISBN through the catalog services
                CTCatalogServices catalogServices = new CTCatalogServices( this );
                catalogServices.setAPIVersion( mApiVersion, currentLibrary.code );
                catalogServices.catalogServicesISBNLookupListener = this;

                pDialog = new ProgressDialog( this );
                pDialog.setMessage( "Searching..." );
                pDialog.show();

                catalogServices.lookupISBN( scanResult.getContents() );
            }
        }
        else
        {
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    //   On Self-Checkout Button
    public void onSelfCheck() {
        if (accountManager.numberOfAccounts() == 0) {
            Log.e("viewrecord", "0 accounts");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Accounts Configured");
            builder.setMessage("You have no accounts configured. You must configure an account before you can access this feature.")
                    .setCancelable(true).setPositiveButton("Close",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        if(accountManager.numberOfAccounts() == 1){
            CTPatronAccount chosenAccount = accountManager.getAllStoredAccounts().get(0);

            Intent intent = new Intent(this, CTSelfCheckoutActivity.class);
            String json = new Gson().toJson(chosenAccount);
            intent.putExtra("CHOSENACCOUNT", json);
            startActivity(intent);
        }
        if(accountManager.numberOfAccounts() > 1)
        {
            final List<CTPatronAccount> accounts = accountManager.getAllStoredAccounts();

            //Generate list
            CharSequence[] items = new CharSequence[accounts.size()];
            for(int i = 0; i < accounts.size(); ++i)
            {
                CTPatronAccount account = accounts.get(i);
                items[i] = account.name;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pick an account");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.e("viewrecord", "More accounts");
                    CTPatronAccount chosenAccount = accountManager.getAllStoredAccounts().get(id);

                    Intent intent = new Intent(getApplicationContext(), CTSelfCheckoutActivity.class);
                    String json = new Gson().toJson(chosenAccount);
                    intent.putExtra("CHOSENACCOUNT", json);
                    startActivity(intent);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the camera request is handled; if it is denied, or the grant array is empty because
        // the request was interrupted, nothing further happens.
        switch (requestCode) {
            case CAMERA_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onSelfCheck();
                }
                return;
            }

        }
    }

    public void onSelfCheckout(View v) {

        Bundle params = new Bundle();
        params.putString("name", "Self Checkout");
        mFirebaseAnalytics.logEvent("user_interaction",params);

        // When permission is missing, the flow pauses here and resumes in
        // onRequestPermissionsResult, which calls onSelfCheck only if the user grants it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted, request it.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION);
        }
        else
            // Permission has already been granted
            onSelfCheck();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package it cannot find, which is mapped to
     * false.
     */
    protected boolean isAppInstalled(String packageName)
    {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        }
        catch(PackageManager.NameNotFoundException nnfe)
        {
            // not installed
            installed = false;
        }
        return installed;
    }
}
