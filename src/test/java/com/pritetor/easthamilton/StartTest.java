/*
 * Checks start-up and device configuration. The home screen must open under CTApplication, start
 * the Bluetooth monitoring service, write three configuration files and start the right screen
 * from each button, and CTConfigurationManager must report device defaults only once a token is
 * set.
 */
package com.pritetor.easthamilton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import com.pritetor.ctutilities.CTConfigurationManager;

import java.io.File;

import org.junit.Test;

public class StartTest extends LibraryAppTestCase {

    @Test
    public void homeScreenOpensAndItsButtonsStartTheirScreens() {
        HomeActivity home = home();
        Context app = home.getApplication();
        assertTrue(app instanceof CTApplication);
        assertEquals("HOME", ((TextView) home.findViewById(R.id.lblTopTitle)).getText().toString());
        // The service is started as the home screen is created, so it is the first queued service.
        assertEquals(BluetoothMonitoringService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());

        // CTApplication's three configuration downloads are written to the app's files
        waitFor(() -> new File(app.getFilesDir(), "library.json").exists()
                && new File(app.getFilesDir(), "androidinterface.json").exists()
                && new File(app.getFilesDir(), "databases.json").exists());

        tap(home, "Search the Catalog");
        // Each tap is checked at once, so every started call reads the intent from the tap just
        // before it.
        assertEquals(SearchMenuActivity.class.getName(), started(home).getComponent().getClassName());
        tap(home, "Events");
        assertEquals(CTEventsActivity.class.getName(), started(home).getComponent().getClassName());
        tap(home, "Research");
        assertEquals(DatabaseActivity.class.getName(), started(home).getComponent().getClassName());
        tap(home, "Digital Library");
        assertEquals(DigitalDownloadsActivity.class.getName(), started(home).getComponent().getClassName());
        tap(home, "Connect With Us");
        assertEquals(ConnectActivity.class.getName(), started(home).getComponent().getClassName());
    }

    @Test
    public void deviceDefaultsAreConfiguredOnlyWithBothNameAndToken() {
        CTConfigurationManager configuration = new CTConfigurationManager(home());
        // A fresh manager reports false, and initializeDefaults alone does not change that. Only
        // after setDeviceToken does deviceDefaultsConfigured return true.
        assertFalse(configuration.deviceDefaultsConfigured());
        configuration.initializeDefaults();
        assertFalse(configuration.deviceDefaultsConfigured());
        configuration.setDeviceToken("token");
        assertTrue(configuration.deviceDefaultsConfigured());
    }
}
