/*
 * Drives catalog search, item details, requests and ISBN lookup through the app's screens against
 * the library server. Searches start either from the search menu or from the results screen the
 * bottom bar opens. Results arrive asynchronously, so row and page wait on the main looper until
 * the list is filled or the web view has loaded data. Item details render the record as HTML in a
 * WebView, which the tests read back through Robolectric's shadow. The ISBN tests cover typed
 * entry, a scanner result returned as an activity result, and a failing lookup.
 */
package com.pritetor.easthamilton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pritetor.ctsearchmanager.CTCatalogServices;

import libraryserver.LibraryServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CatalogTest extends LibraryAppTestCase {

    /**
     * Opens the search menu through the home screen's Search the Catalog button.
     */
    private static SearchMenuActivity searchMenu() {
        HomeActivity home = home();
        tap(home, "Search the Catalog");
        return open(SearchMenuActivity.class, started(home));
    }

    /** Searches from the results screen that the bottom bar opens, and opens the first result. */
    private static CTItemDetailsActivity details(String terms) {
        HomeActivity home = home();
        tap(home, "Catalog");
        SearchCatalogActivity results = open(SearchCatalogActivity.class, started(home));
        ((EditText) results.findViewById(R.id.txtSearchTerms)).setText(terms);
        tap(results, "Search");
        // click builds row 0 through row, so it waits for the results before selecting.
        click((ListView) results.findViewById(R.id.listView), 0);
        return open(CTItemDetailsActivity.class, started(results));
    }

    /**
     * Waits until the details screen has loaded HTML into its web view and returns that HTML; the
     * checks run on the markup, not on a rendered page.
     */
    private static String page(CTItemDetailsActivity details) {
        WebView webView = details.findViewById(R.id.webView);
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void keywordSearchListsTheMatchingItems() {
        SearchMenuActivity menu = searchMenu();
        ((EditText) menu.findViewById(R.id.txtSearchTerms)).setText("long winter");
        tap(menu, "Search");
        SearchCatalogActivity results = open(SearchCatalogActivity.class, started(menu));

        ListView list = results.findViewById(R.id.listView);
        View first = row(list, 0);
        assertEquals("The Long Winter", text(first, R.id.lblTitle));
        assertEquals("Laura Ingalls Wilder", text(first, R.id.lblAuthor));
        assertEquals("Book", text(first, R.id.lblMaterial));
        assertEquals("Harper", text(first, R.id.lblPublisher));
        assertEquals("Audiobook", text(row(list, 1), R.id.lblMaterial));
        // Two matches for long winter: a book and an audiobook.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void searchWithoutTermsOrMatchesSaysSo() {
        SearchMenuActivity menu = searchMenu();
        tap(menu, "Search");
        // From the menu an empty query gives Invalid Search Terms; on the results screen it gives
        // No Search Terms, and a query without matches gives No Results.
        dialog("Invalid Search Terms");

        tap(menu, "Catalog");
        SearchCatalogActivity results = open(SearchCatalogActivity.class, started(menu));
        tap(results, "Search");
        dialog("No Search Terms");
        ((EditText) results.findViewById(R.id.txtSearchTerms)).setText("zebra");
        tap(results, "Search");
        dialog("No Results");
    }

    @Test
    public void materialButtonsSearchTheirMaterialAndNewAndOnOrderSearchesAtOnce() {
        // Taken before any search, so the last check shows no extra network threads outlive these
        // screens.
        long threads = volleyThreads();
        SearchMenuActivity menu = searchMenu();
        tap(menu, "Audiobooks");
        SearchCatalogActivity audiobooks = open(SearchCatalogActivity.class, started(menu));
        // A material button puts the material in the results screen's title, and a search there
        // finds only that material: winter returns one audiobook.
        assertEquals("SEARCH AUDIOBOOK", ((TextView) audiobooks.findViewById(R.id.lblTopTitle)).getText().toString());
        ((EditText) audiobooks.findViewById(R.id.txtSearchTerms)).setText("winter");
        tap(audiobooks, "Search");
        ListView list = audiobooks.findViewById(R.id.listView);
        assertEquals("The Long Winter", text(row(list, 0), R.id.lblTitle));
        assertEquals(1, list.getAdapter().getCount());
        // a plain search after it keeps no material
        audiobooks.catalogServicesManager.executeWithSearchQuery("winter");
        // Three winter matches show that the plain query was not filtered to audiobooks.
        waitFor(() -> list.getAdapter().getCount() == 3);

        // New and On Order runs its search when the screen opens, with no typed query.
        tap(menu, "New and On Order");
        SearchCatalogActivity newAndOnOrder = open(SearchCatalogActivity.class, started(menu));
        ListView newList = newAndOnOrder.findViewById(R.id.listView);
        assertEquals("Harbour Lights", text(row(newList, 0), R.id.lblTitle));
        assertEquals(3, newList.getAdapter().getCount());
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void newItemsListTheIlsNewItemsAndOpenTheirDetails() {
        SearchMenuActivity menu = searchMenu();
        tap(menu, "New Items");
        NewItemsListActivity newItems = open(NewItemsListActivity.class, started(menu));
        ListView list = newItems.findViewById(R.id.listView);
        assertEquals("Harbour Lights", text(row(list, 0), R.id.lblTitle));
        assertEquals(3, list.getAdapter().getCount());

        // Row 1 of the new items opens the details of that record.
        click(list, 1);
        assertTrue(page(open(CTItemDetailsActivity.class, started(newItems))).contains("Winter Birds of Ontario"));

        // leaving before the answer, which the server holds back meanwhile, drops the search and its progress dialog
        synchronized (LibraryServer.class) {
            // Pause, stop and destroy run while the reply is held back; the assertion reads the
            // dialog field left on the destroyed activity.
            ActivityController<NewItemsListActivity> leaving = Robolectric.buildActivity(NewItemsListActivity.class).setup();
            leaving.pause().stop().destroy();
            assertFalse(leaving.get().pDialog.isShowing());
        }
    }

    @Test
    public void itemDetailsShowTheRecordAndFoldTheirHeader() {
        CTItemDetailsActivity details = details("harbour");
        assertTrue(page(details).contains("<h2>Harbour Lights</h2>"));
        assertTrue(page(details).contains("Available: 1 of 1"));
        View content = details.findViewById(R.id.layoutCellContent);
        assertEquals(View.VISIBLE, content.getVisibility());
        // The Details header toggles the cell content between visible and gone.
        tap(details, "Details");
        assertEquals(View.GONE, content.getVisibility());
        tap(details, "Details");
        assertEquals(View.VISIBLE, content.getVisibility());
    }

    @Test
    public void digitalItemsOpenTheirOnlineContent() {
        CTItemDetailsActivity details = details("rivers");
        // A digital item offers VIEW ONLINE CONTENT, which starts a view intent on the item's
        // online address.
        tap(details, "VIEW ONLINE CONTENT");
        Intent view = started(details);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.example.org/ebooks/city-of-rivers"), view.getData());
    }

    @Test
    public void requestNeedsAnAccountThenSendsTheChosenAccountAndPickupLocation() {
        CTItemDetailsActivity details = details("harbour");
        // The item is serialized to JSON under ITEM, the extra the request screen receives; with
        // no accounts stored, Request there refuses.
        Intent item = new Intent().putExtra("ITEM", new Gson().toJson(details.displayItem));
        tap(Robolectric.buildActivity(CTRequestItemActivity.class, item).setup().get(), "Request");
        assertEquals("An account and a pickup location are needed to request an item.", message(dialog("Unable to Request")));

        tap(details, "REQUEST ITEM");
        // With no accounts, REQUEST ITEM offers setup, and the positive button starts the setup
        // screen.
        press(dialog("No Accounts Configured"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(CTAccountSetupActivity.class.getName(), started(details).getComponent().getClassName());

        addBothAccounts();
        tap(details, "REQUEST ITEM");
        CTRequestItemActivity request = open(CTRequestItemActivity.class, started(details));
        ((Spinner) request.findViewById(R.id.accountSpinner)).setSelection(1);
        ((Spinner) request.findViewById(R.id.pickupSpinner)).setSelection(1);
        tap(request, "Request");
        assertEquals("Harbour Lights has been requested for pickup at HAZ.", message(dialog("Request Successful")));

        // A second request for the same item is refused because the hold already exists.
        tap(request, "Request");
        assertEquals("You already have a hold on Harbour Lights.", message(dialog("Unable to Request")));
    }

    @Test
    public void manualIsbnOpensTheItemAndAnUnknownOrEmptyIsbnSaysSo() {
        HomeActivity home = home();
        tap(home, "Scan ISBN");
        // answer types the ISBN into the first child of the dialog's view and submits it with the
        // negative button.
        answer(dialog("Enter ISBN"), "9781555010039", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(page(open(CTItemDetailsActivity.class, started(home))).contains("Harbour Lights"));

        tap(home, "Scan ISBN");
        answer(dialog("Enter ISBN"), "9780000000000", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("This ISBN could not be found in our catalog.", message(dialog("Unable to Find ISBN")));

        tap(home, "Scan ISBN");
        // An empty ISBN gets the same not-found message as an unknown one.
        answer(dialog("Enter ISBN"), "", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("This ISBN could not be found in our catalog.", message(dialog("Unable to Find ISBN")));
    }

    @Test
    public void isbnLookupErrorsReachTheIsbnListener() {
        HomeActivity home = home();
        // A manager built here with a failing API version reports to the home screen as its
        // listener; the test passes once the home screen dismisses its progress dialog.
        CTCatalogServices catalogServices = new CTCatalogServices(home);
        catalogServices.setAPIVersion("v2/unknown", "ehpl");
        catalogServices.catalogServicesISBNLookupListener = home;
        home.pDialog = new ProgressDialog(home);
        home.pDialog.show();
        catalogServices.lookupISBN("9781555010039");
        waitFor(() -> !home.pDialog.isShowing());
    }

    @Test
    public void barcodeScannerResultOpensTheItem() {
        HomeActivity home = home();
        PackageManager packageManager = home.getPackageManager();
        // Declares a camera and an activity that handles the ZXing SCAN intent, so the home screen
        // finds a scanner to launch.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        shadowOf(packageManager).addActivityIfNotPresent(scanner);
        IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packageManager).addIntentFilterForActivity(scanner, scan);

        tap(home, "Scan ISBN");
        // The positive button starts the scan; its result returns as RESULT_OK with an EAN-13
        // code, which the home screen looks up and opens.
        press(dialog("Scan ISBN"), AlertDialog.BUTTON_POSITIVE);
        Intent request = started(home);
        Intent result = new Intent().putExtra("SCAN_RESULT", "9781555010046").putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, result);
        assertTrue(page(open(CTItemDetailsActivity.class, started(home))).contains("Winter Birds of Ontario"));
    }
}
