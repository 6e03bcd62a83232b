/*
 * Tests the service screens reached from the home screen: events, research databases, the digital
 * library and the connect screen. They check the rows each screen lists and the intent each
 * button, row or dialog choice starts. Each test reaches its screen through fromHome and reads
 * most outgoing links through viewed, which also checks that the intent is a view intent. Some
 * tests change fields of the screen's current library directly, such as its social pages, phones
 * or text line, to reach branches that the loaded library does not show.
 */
package com.pritetor.easthamilton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ServicesTest extends LibraryAppTestCase {

    /**
     * Builds the home screen, taps the named button and passes the intent that home started to
     * open, typed as the expected class. Each test therefore starts on its screen by the same path
     * a user takes.
     */
    private static <T extends Activity> T fromHome(String button, Class<T> screen) {
        HomeActivity home = home();
        tap(home, button);
        return open(screen, started(home));
    }

    /**
     * Asserts that the activity's last started intent is ACTION_VIEW and returns its data Uri, so
     * callers compare only the address; any other action fails here.
     */
    private static Uri viewed(Activity activity) {
        Intent intent = started(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    @Test
    public void eventsAreListedNarrowedAndOpenedForRegistrationAndTheCalendar() throws Exception {
        // The volleyThreads count is taken before any search so the last assertion can check that
        // the searches below leave it unchanged.
        long threads = volleyThreads();
        CTEventsActivity events = fromHome("Events", CTEventsActivity.class);
        ListView list = events.findViewById(R.id.listView);
        View first = row(list, 0);
        assertEquals("Toddler Storytime", text(first, R.id.eventTitle));
        // The date is written out in full with a 12-hour time, while the details screen splits
        // date and time into separate views.
        assertEquals("Monday, December 14, 2026 at 10:30 AM", text(first, R.id.eventDateTime));
        assertEquals("Headquarters", text(first, R.id.eventLocationType));
        // The unfiltered list holds three events, and the later steps narrow it from this count.
        assertEquals(3, list.getAdapter().getCount());

        ((EditText) events.findViewById(R.id.txtSearchTerms)).setText("book club");
        tap(events, "Search");
        // Search results arrive asynchronously, so waitFor polls until the adapter holds the
        // single match rather than asserting at once.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Winter Book Club", text(row(list, 0), R.id.eventTitle));

        ((EditText) events.findViewById(R.id.txtSearchTerms)).setText("");
        tap(events, "Limit by Branch");
        shadowOf(dialog("Limit by Branch:")).clickOnItem(5);
        waitFor(() -> list.getAdapter().getCount() == 1 && text(row(list, 0), R.id.eventTitle).equals("Computer Basics"));

        // Clicking the row starts the details screen, which is opened from the intent the events
        // screen started.
        click(list, 0);
        CTEventDetailsActivity details = open(CTEventDetailsActivity.class, started(events));
        View screen = details.getWindow().getDecorView();
        assertEquals("Computer Basics", text(screen, R.id.eventTitle));
        assertEquals("Wednesday, December 16, 2026", text(screen, R.id.eventDate));
        assertEquals("2:00 PM", text(screen, R.id.eventTime));
        assertEquals("Learn the mouse, the keyboard and email.", text(screen, R.id.eventDetails));

        tap(details, "Register");
        // Register opens the web page of the chosen event, here the one with id ev2.
        assertEquals(Uri.parse("https://www.example.org/events/ev2"), viewed(details));
        tap(details, "Add to Calendar");
        Intent calendar = started(details);
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        // The expected times are parsed with this pattern in the default time zone and compared
        // with the extras as epoch milliseconds. The 2:00 PM start on the 16th is 20261216T140000,
        // and the end of 20261216T153000 makes a 90-minute event.
        SimpleDateFormat iCal = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        assertEquals(iCal.parse("20261216T140000").getTime(), calendar.getLongExtra("beginTime", 0));
        assertEquals(iCal.parse("20261216T153000").getTime(), calendar.getLongExtra("endTime", 0));

        // a plain query after a branch search keeps no branch
        events.eventManager.executeWithQuery("");
        waitFor(() -> list.getAdapter().getCount() == 3);
        // After the four searches the thread count must equal the count taken at the start.
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void researchDatabasesAreFilteredByNameSubjectOrDescription() {
        DatabaseActivity research = fromHome("Research", DatabaseActivity.class);
        ListView list = research.findViewById(R.id.listView);
        assertEquals("Consumer Health Complete", text(row(list, 0), R.id.databaseName));
        assertEquals(3, list.getAdapter().getCount());

        // No Search tap or waitFor follows setText, so the filter runs as the text changes. It
        // ignores case, since GENEALOGY finds Ancestry Library Edition.
        EditText filter = research.findViewById(R.id.txtSearchTerms);
        filter.setText("GENEALOGY");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ancestry Library Edition", text(row(list, 0), R.id.databaseName));
        filter.setText("practice tests");
        assertEquals("Learning Express", text(row(list, 0), R.id.databaseName));
        // An empty filter brings back all three databases.
        filter.setText("");
        assertEquals(3, list.getAdapter().getCount());

        // With the filter cleared, row 1 is Ancestry, and its link opens directly with no dialog.
        click(list, 1);
        assertEquals(Uri.parse("https://www.example.org/databases/ancestry"), viewed(research));
    }

    @Test
    public void digitalLibraryOffersEachServiceWebsiteOrApp() {
        DigitalDownloadsActivity digital = fromHome("Digital Library", DigitalDownloadsActivity.class);
        String[][] services = {
                {"RBDigital", "RBDigital", "rbdigital", "com.ocd"},
                {"Freegal", "Freegal", "freegal", "com.libraryideas.freegalmusic"},
                {"Hoopla", "Hoopla", "hoopla", "com.hoopladigital.android"},
                {"OverDrive", "OverDrive", "overdrive", "com.overdrive.mobile.android.mediaconsole"}};
        // Each service is tapped twice because one dialog covers both choices, and every press
        // starts exactly one intent.
        for (String[] service : services) {
            tap(digital, service[0]);
            press(dialog(service[1]), AlertDialog.BUTTON_POSITIVE);
            assertEquals(Uri.parse("https://www.example.org/" + service[2]), viewed(digital));
            tap(digital, service[0]);
            press(dialog(service[1]), AlertDialog.BUTTON_NEGATIVE);
            assertEquals(Uri.parse("market://details?id=" + service[3]), viewed(digital));
        }

        // Each pair is a button label and the path expected under example.org. These buttons show
        // no dialog, so the view intent follows the tap directly.
        String[][] redirects = {
                {"OverDrive Website", "overdrive"}, {"Hoopla Website", "hoopla"}, {"Freegal Website", "freegal"},
                {"Consumer Reports", "beanstack"}, {"Beanstack", "beanstack"}, {"Mango Languages", "mango"}, {"Libby", "libby"}};
        for (String[] redirect : redirects) {
            tap(digital, redirect[0]);
            assertEquals(Uri.parse("https://www.example.org/" + redirect[1]), viewed(digital));
        }
    }

    @Test
    public void connectWithUsOpensEachSocialPageTheNewsletterAndPrinterOn() {
        ConnectActivity connect = fromHome("Connect With Us", ConnectActivity.class);
        String[][] pages = {
                {"Facebook", "facebook"}, {"Twitter", "twitter"}, {"Instagram", "instagram"}, {"Pinterest", "pinterest"},
                {"YouTube", "youtube"}, {"LinkedIn", "linkedin"}, {"eNewsletters", "newsletters"}};
        for (String[] page : pages) {
            tap(connect, page[0]);
            assertEquals(Uri.parse("https://www.example.org/" + page[1]), viewed(connect));
        }
        // PrinterOn is the one button here that leads to a store web page rather than a path under
        // example.org.
        tap(connect, "PrinterOn");
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.printeron.droid.phone&hl=en_US"), viewed(connect));

        // without a Facebook page the button opens nothing
        connect.currentLibrary.socialMedia.remove("facebook");
        tap(connect, "Facebook");
        // A null from getNextStartedActivity means the tap queued no intent at all.
        assertNull(shadowOf(connect).getNextStartedActivity());
    }

    @Test
    public void contactDirectionsWebsiteAndHomeWorkFromTheBars() throws Exception {
        ConnectActivity connect = fromHome("Connect With Us", ConnectActivity.class);
        tap(connect, "Contact");
        AlertDialog contact = dialog("Contact the Library");
        // With no text line set, the dialog offers two entries: index 0 for phone and index 1 for
        // email.
        assertEquals(2, contact.getListView().getCount());
        shadowOf(contact).clickOnItem(0);
        shadowOf(dialog("Select Phone Number")).clickOnItem(1);
        Intent call = started(connect);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel://5550100199"), call.getData());

        tap(connect, "Contact");
        shadowOf(dialog("Contact the Library")).clickOnItem(1);
        // The started intent carries the email intent in EXTRA_INTENT, as a chooser does, so the
        // test unwraps it before checking the action and address.
        Intent email = started(connect).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("info@example.org", email.getData().getSchemeSpecificPart());

        tap(connect, "Directions");
        // The street address is Uri-encoded into the daddr parameter of the maps link.
        assertEquals(Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode("1 Library Way, East Hamilton, ON")), viewed(connect));

        // The Library Website button sits on the home screen, not the connect screen, so a fresh
        // home screen is used.
        HomeActivity home = home();
        tap(home, "Library Website");
        assertEquals(Uri.parse("https://www.example.org/"), viewed(home));

        tap(connect, "Home");
        Intent backHome = started(connect);
        assertEquals(HomeActivity.class.getName(), backHome.getComponent().getClassName());
        // Home restarts HomeActivity with FLAG_ACTIVITY_CLEAR_TOP, so the screens above it are
        // cleared instead of a second home screen being stacked.
        assertTrue((backHome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // a library with a text line offers to text it
        connect.currentLibrary.smsNumber = "555-010-0150";
        connect.currentLibrary.smsTextCode = "EHPL";
        tap(connect, "Contact");
        // Setting smsNumber adds a third entry at index 2. Its intent sends to the number and
        // carries smsTextCode as the sms_body extra.
        shadowOf(dialog("Contact the Library")).clickOnItem(2);
        Intent text = started(connect);
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        assertEquals(Uri.parse("smsto:555-010-0150"), text.getData());
        assertEquals("EHPL", text.getStringExtra("sms_body"));

        // with one number and no phone app, the call says so
        connect.currentLibrary.phones = new JSONObject().put("main", "555-010-0100");
        // With checkActivities(true), Robolectric makes startActivity throw
        // ActivityNotFoundException when no activity handles the intent. With one number, index 0
        // dials at once with no picker, and the toast shows the screen handles the failure.
        shadowOf(connect.getApplication()).checkActivities(true);
        tap(connect, "Contact");
        shadowOf(dialog("Contact the Library")).clickOnItem(0);
        assertEquals("You have no phone apps installed or configured.", ShadowToast.getTextOfLatestToast());
    }
}
