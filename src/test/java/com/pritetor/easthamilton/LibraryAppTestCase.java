package com.pritetor.easthamilton;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.android.volley.NetworkDispatcher;
import com.pritetor.ctaccountsmanager.CTAccountManager;

import java.util.function.BooleanSupplier;

import libraryserver.LibraryServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the app on Robolectric against the stand-in library server, started before CTApplication is created. */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryAppTestCase {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per class. Per-test state is cleared by resetServerAndAccounts instead.
        LibraryServer.start();
    }

    @Before
    public void resetServerAndAccounts() throws Exception {
        LibraryServer.reset();
        // Every test starts with no stored accounts. Several tests rely on this by expecting "No
        // Accounts Configured" or exact counts.
        CTAccountManager.sharedInstance(RuntimeEnvironment.getApplication()).removeAllAccounts();
    }

    /** Lets the main looper run the answers of the servers until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Capped at 15 seconds, so a condition that never holds fails the test instead of hanging
        // it.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            // Answers posted to the main looper run only when it is idled. Without this the
            // condition could never change.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives the server and request threads time to progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The worker threads of the request queues that are running. */
    protected static long volleyThreads() {
        // NetworkDispatcher is Volley's worker thread class. Comparing counts before and after a
        // test shows whether queues were stopped.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    /** Builds and shows the activity that an Intent started. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        // A wrong navigation fails here with both names, instead of building the wrong screen.
        assertTrue("expected " + type.getSimpleName() + " but got " + intent,
                intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Taps the view that shows the text, as a user would. */
    protected static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no view reads " + text, view != null);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            // A label that is not clickable stands for its parent, one level up only, as with text
            // inside a clickable layout.
            return view.isClickable() ? view : (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first in child order: with two views showing the same text, the first one
                // found wins.
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the next activity that the app starts. */
    protected static Intent started(Activity activity) {
        // peek leaves the intent queued and get consumes it. Each started intent is returned once,
        // and a later call waits for a newer one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void click(ListView list, int position) {
        // The position is also passed as the row id.
        list.performItemClick(row(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the newest dialog to be the one with that title. */
    protected static AlertDialog dialog(String title) {
        // Only the newest dialog counts, so an older one with the title is ignored. A null title
        // compares as "null".
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Types into the first field of a dialog's own view, then presses one of its buttons. */
    protected static void answer(AlertDialog dialog, String text, int button) {
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
        press(dialog, button);
    }

    /** Adds an account through the Account Setup screen. */
    protected static void addAccount(String barcode, String password) {
        CTAccountSetupActivity setup = Robolectric.buildActivity(CTAccountSetupActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.txtBarcode)).setText(barcode);
        ((EditText) setup.findViewById(R.id.txtPassword)).setText(password);
        tap(setup, "Add Account");
        dialog("Success");
    }

    /** Adds the two patrons of the stand-in server, Jane Reader then Sam Booker. */
    protected static void addBothAccounts() {
        addAccount("21234000000001", "1234");
        addAccount("21234000000002", "5678");
    }

    /** Waits for a list to be filled, then makes the view of each row. */
    protected static View row(ListView list, int position) {
        // A null convertView makes a fresh view on each call, showing the data at that moment. A
        // held row view does not update, which is why waiting checks call row() again.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
