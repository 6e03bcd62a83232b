/*
 * Drives the account screens end to end on Robolectric, tapping views by their visible text as a
 * user would. Each test starts from a new home screen or a freshly built activity, then waits on
 * the main looper until the library server's answers show up as dialogs, list rows or started
 * intents. Accounts live in the shared CTAccountManager, which the base class empties before every
 * test, so any test that needs an account first adds it through the setup screen. The helpers here
 * chain screens in the order a user follows: home, account menu, record, then checkouts or holds.
 * The setup test also compares Volley network thread counts before and after its steps.
 */
package com.pritetor.easthamilton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pritetor.ctaccountsmanager.CTAccountManager;

import java.time.LocalDate;
import java.util.Arrays;

import libraryserver.LibraryServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

public class AccountTest extends LibraryAppTestCase {

    /**
     * Reaches the account menu by tapping Account on a new home screen; open fails the test if the
     * started intent names another activity.
     */
    private static AccountMenuActivity accountMenu() {
        HomeActivity home = home();
        tap(home, "Account");
        return open(AccountMenuActivity.class, started(home));
    }

    /**
     * Reads the count from the application's shared account manager, so it sees accounts added
     * from any screen.
     */
    private static int accounts() {
        return CTAccountManager.sharedInstance(RuntimeEnvironment.getApplication()).numberOfAccounts();
    }

    /** Opens the checkouts or holds of the only account. */
    private static CTManageAccountItemsActivity items(String button) {
        // Each call builds a fresh menu; with several stored accounts View My Record asks which
        // one first, so callers store exactly one before using this.
        AccountMenuActivity menu = accountMenu();
        tap(menu, "View My Record");
        CTAccountItemsChoiceActivity record = open(CTAccountItemsChoiceActivity.class, started(menu));
        tap(record, button);
        return open(CTManageAccountItemsActivity.class, started(record));
    }

    /**
     * Sends the rows selected in the list to the manage dialog; with none selected the screen only
     * warns.
     */
    private static void manage(CTManageAccountItemsActivity screen) {
        tap(screen, "Manage Selected Items");
    }

    @Test
    public void accountSetupChecksTheBarcodeAndPassword() {
        // Counted before any screen opens, so the last assertion compares against the threads that
        // existed before this test.
        long threads = volleyThreads();
        AccountMenuActivity menu = accountMenu();
        tap(menu, "Account Setup");
        CTAccountSetupActivity setup = open(CTAccountSetupActivity.class, started(menu));
        tap(setup, "Add Account");
        // With both fields empty the screen refuses with this dialog.
        dialog("No Barcode Provided");

        ((EditText) setup.findViewById(R.id.txtBarcode)).setText("21234000000001");
        ((EditText) setup.findViewById(R.id.txtPassword)).setText("9999");
        tap(setup, "Add Account");
        // The server refuses the wrong password, and the count confirms that nothing was stored.
        dialog("Invalid Information");
        assertEquals(0, accounts());

        ((EditText) setup.findViewById(R.id.txtPassword)).setText("1234");
        tap(setup, "Add Account");
        dialog("Success");
        // The stored record carries the patron name and second telephone that came back from the
        // server.
        assertEquals("Jane Reader", CTAccountManager.sharedInstance(setup).getAllStoredAccounts().get(0).name);
        assertEquals("555-010-4321", CTAccountManager.sharedInstance(setup).getAllStoredAccounts().get(0).telephone2);

        // the screen is left while the server answers, then shown again: the answer is dropped, a new try adds the account
        ActivityController<CTAccountSetupActivity> controller = Robolectric.buildActivity(CTAccountSetupActivity.class).setup();
        CTAccountSetupActivity again = controller.get();
        ((EditText) again.findViewById(R.id.txtBarcode)).setText("21234000000002");
        ((EditText) again.findViewById(R.id.txtPassword)).setText("5678");
        // Holding the lock on LibraryServer keeps the server's reply back until the screen has
        // been paused and stopped, so the reply reaches a stopped activity.
        synchronized (LibraryServer.class) {
            tap(again, "Add Account");
            controller.pause().stop();
        }
        // One second gives the held-back reply time to arrive and be dropped before the screen
        // comes back.
        long answered = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > answered);
        // The same activity instance returns with its fields still filled, so the second tap sends
        // the same barcode and password.
        controller.restart().start().resume();
        tap(again, "Add Account");
        dialog("Success");
        // Two accounts means the dropped reply stored nothing and the retry stored the second
        // patron once.
        assertEquals(2, accounts());
        // Equal counts mean no extra network dispatcher threads outlive the setup screens.
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void accountsListShowsRemovesAndAddsAccounts() {
        // Both accounts are stored first, so the listing opens with two rows in the order they
        // were added.
        addBothAccounts();
        AccountMenuActivity menu = accountMenu();
        tap(menu, "Manage Accounts");
        CTAccountListingActivity listing = open(CTAccountListingActivity.class, started(menu));
        ListView list = listing.findViewById(R.id.listView);
        View first = row(list, 0);
        assertEquals("Jane Reader", text(first, R.id.patronName));
        assertEquals("Expires: 2028-06-30", text(first, R.id.patronExpiration));
        assertEquals("Barcode: 21234000000001", text(first, R.id.patronBarcode));
        assertEquals("Home Library: Headquarters", text(first, R.id.patronHomeLibrary));

        // Removing asks for confirmation in a dialog with this title; after the positive button
        // one account remains and the second patron moves up to row 0.
        first.findViewById(R.id.btnRemove).performClick();
        press(dialog("No Accounts Configured"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, accounts());
        assertEquals("Sam Booker", text(row(list, 0), R.id.patronName));

        tap(listing, "Add Account");
        // Only the target class of the started intent is checked; the setup screen is not built.
        assertEquals(CTAccountSetupActivity.class.getName(), started(listing).getComponent().getClassName());
    }

    @Test
    public void viewMyRecordAsksWhichAccountWhenThereAreSeveral() {
        AccountMenuActivity menu = accountMenu();
        tap(menu, "View My Record");
        // With no accounts stored, the menu answers with a dialog and starts nothing.
        dialog("No Accounts Configured");

        addBothAccounts();
        tap(menu, "View My Record");
        // Item 1 of the picker is the second stored account, so the record header shows that
        // patron's name and barcode.
        shadowOf(dialog("Pick an account")).clickOnItem(1);
        CTAccountItemsChoiceActivity record = open(CTAccountItemsChoiceActivity.class, started(menu));
        assertEquals("Sam Booker - 21234000000002", text(record.getWindow().getDecorView(), R.id.lblPatronName));

        tap(record, "View Record Online");
        // View Record Online starts an intent whose data is the catalog's account page.
        assertEquals(Uri.parse("https://catalog.example.org/account"), started(record).getData());
    }

    @Test
    public void checkoutsShowDueDatesOverdueItemsAndFinesAndRenew() {
        // A single account lets items skip the account picker.
        addAccount("21234000000001", "1234");
        CTManageAccountItemsActivity checkouts = items("Checkouts");
        ListView list = checkouts.findViewById(R.id.listView);
        View overdue = row(list, 0);
        assertEquals("The Long Winter", text(overdue, R.id.lblTitle));
        // Row 0 was due five days ago, so it is overdue: its status shows the due date and its
        // layout gets the pink background, while row 1 keeps none.
        assertEquals(LocalDate.now().minusDays(5).toString(), text(overdue, R.id.lblStatus));
        assertEquals(Color.parseColor("#FFB2B2"), ((ColorDrawable) overdue.findViewById(R.id.mainLayout).getBackground()).getColor());
        assertEquals(null, row(list, 1).findViewById(R.id.mainLayout).getBackground());
        assertEquals("Fines: $2.50", text(checkouts.getWindow().getDecorView(), R.id.lblFines));

        manage(checkouts);
        // Managing with nothing selected only warns and sends no request.
        dialog("No Items Selected");

        // Selecting row 0 and confirming with the positive button renews it; the result dialog
        // counts the updated items.
        click(list, 0);
        manage(checkouts);
        press(dialog("Manage Items"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog renewed = dialog("Manage Account");
        assertEquals("1 item(s) updated: renew.", message(renewed));
        press(renewed, AlertDialog.BUTTON_POSITIVE);
        // A renewal moves the due date to 21 days from today; the list reloads asynchronously, so
        // the test waits for row 0 to change, while row 1, due in ten days, stays as it was.
        String renewedDue = LocalDate.now().plusDays(21).toString();
        waitFor(() -> renewedDue.equals(text(row(list, 0), R.id.lblStatus)));
        assertEquals(LocalDate.now().plusDays(10).toString(), text(row(list, 1), R.id.lblStatus));
    }

    @Test
    public void holdsShowStatusAndPickupAndCancel() {
        addAccount("21234000000001", "1234");
        CTManageAccountItemsActivity holds = items("Holds");
        ListView list = holds.findViewById(R.id.listView);
        // A hold that is ready shows its pickup branch inside the status text.
        assertEquals("Ready for pickup-- Pickup At: Headquarters", text(row(list, 0), R.id.lblStatus));
        assertEquals("Mountains of Light", text(row(list, 1), R.id.lblTitle));

        click(list, 0);
        manage(holds);
        // In the holds manage dialog item 0 cancels the selected hold; after confirming, the list
        // shrinks to the one remaining hold.
        shadowOf(dialog("Manage Items")).clickOnItem(0);
        press(dialog("Manage Account"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Mountains of Light", text(row(list, 0), R.id.lblTitle));

        // a failed request is reported on this screen
        CTAccountManager.sharedInstance(holds).setAPIVersion("v2/unknown", "ehpl");
        click(list, 0);
        manage(holds);
        shadowOf(dialog("Manage Items")).clickOnItem(0);
        assertEquals("There was an error retrieving account details. Please try again later.", message(dialog("Error")));
    }

    @Test
    public void digitalLibraryCardShowsACode128BarcodeOfTheAccount() throws Exception {
        HomeActivity home = home();
        tap(home, "Digital Library Card");
        // Without an account the card screen is not opened.
        dialog("No Accounts Configured");

        addAccount("21234000000001", "1234");
        tap(home, "Digital Library Card");
        CTDigitalLibraryCardActivity card = open(CTDigitalLibraryCardActivity.class, started(home));
        View screen = card.getWindow().getDecorView();
        assertEquals("Jane Reader", text(screen, R.id.lblName));
        assertEquals("Expires: 2028-06-30", text(screen, R.id.lblExpiration));
        assertEquals("21234000000001", text(screen, R.id.lblBarcode));

        // The barcode image is decoded back with ZXing: its pixels feed an RGB luminance source,
        // which is binarized and read by the multi-format reader, and the reader must find
        // CODE_128 with the same barcode text.
        Bitmap image = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.imgBarcode)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        Result barcode = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))));
        assertEquals(BarcodeFormat.CODE_128, barcode.getBarcodeFormat());
        assertEquals("21234000000001", barcode.getText());

        // opened without a chosen account, the card shows the first stored one
        CTDigitalLibraryCardActivity fallback = Robolectric.buildActivity(CTDigitalLibraryCardActivity.class).setup().get();
        assertEquals("Jane Reader", text(fallback.getWindow().getDecorView(), R.id.lblName));
    }

    @Test
    public void eventNotificationsLoadToggleAndSaveThePreferences() {
        addAccount("21234000000001", "1234");
        AccountMenuActivity menu = accountMenu();
        tap(menu, "Event Notifications");
        CTEventNotificationsActivity notifications = open(CTEventNotificationsActivity.class, started(menu));
        ListView list = notifications.findViewById(R.id.listView);
        assertEquals("Children", text(row(list, 0), R.id.lblNotificationTitle));
        // Stored preferences come from the server: row 0 starts off and row 2 starts on.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.checkMark).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.checkMark).getVisibility());

        // Clicking a row toggles it, so row 0 turns on and row 2 turns off before Save sends the
        // set.
        click(list, 0);
        click(list, 2);
        tap(notifications, "Save");
        AlertDialog saved = dialog("Preferences Saved");

        // a save after an events search on the same manager still reaches the service
        HomeActivity home = home();
        tap(home, "Events");
        CTEventsActivity events = open(CTEventsActivity.class, started(home));
        waitFor(() -> ((ListView) events.findViewById(R.id.listView)).getAdapter() != null);
        // The events screen's manager reports to the notifications screen, so its save result
        // shows the dialog there; the list it saves differs from the first save.
        events.eventManager.notificationsListener = notifications;
        events.eventManager.saveEventNotificationPreferences("21234000000001", Arrays.asList("Children", "Teens", "Book Clubs"));
        // The wait compares against the first save's dialog, so it passes only when a new dialog
        // appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != saved);
        dialog("Preferences Saved");

        tap(menu, "Event Notifications");
        ListView reloaded = open(CTEventNotificationsActivity.class, started(menu)).findViewById(R.id.listView);
        // Reopened, rows 0, 1 and 4 are checked and row 2 is not, which reflects the second save
        // rather than the first.
        assertEquals(View.VISIBLE, row(reloaded, 0).findViewById(R.id.checkMark).getVisibility());
        assertEquals(View.VISIBLE, row(reloaded, 1).findViewById(R.id.checkMark).getVisibility());
        assertEquals(View.INVISIBLE, row(reloaded, 2).findViewById(R.id.checkMark).getVisibility());
        assertEquals(View.VISIBLE, row(reloaded, 4).findViewById(R.id.checkMark).getVisibility());
    }

    @Test
    public void libraryCardIsComingSoonAndPayMyFinesOpensTheFinesPage() {
        AccountMenuActivity menu = accountMenu();
        // Get a Library Card only shows a notice; Pay My Fines starts a view intent on the
        // catalog's fines page.
        tap(menu, "Get a Library Card");
        dialog("Coming soon");
        tap(menu, "Pay My Fines");
        Intent fines = started(menu);
        assertEquals(Intent.ACTION_VIEW, fines.getAction());
        assertEquals(Uri.parse("https://catalog.example/client/en_US/default"), fines.getData());
    }
}
