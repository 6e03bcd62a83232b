/*
 * Starts the app as a launcher does: it asks the package manager for the launch intent, builds the
 * activity that intent names, and prints the application class, the screen name, its top title and
 * each visible button.
 */
package com.pritetor.easthamilton;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The README's start command: opens the launcher activity as a phone does, then prints its screen. */
public class AppStart extends LibraryAppTestCase {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launch intent, so this keeps working if the
        // launcher activity changes.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println(app.getClass().getSimpleName() + " started " + screen.getClass().getSimpleName());
        System.out.println("Title: " + ((TextView) screen.findViewById(R.id.lblTopTitle)).getText());
        print(screen.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first; a button prints only while it is shown on screen.
     */
    private static void print(View view) {
        if (view instanceof Button && view.isShown()) {
            System.out.println("[ " + ((Button) view).getText() + " ]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
