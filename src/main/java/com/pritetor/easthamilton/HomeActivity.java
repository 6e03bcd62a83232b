/*
 * Home screen: inflates the home layout into the shared activity_main frame, starts
 * BluetoothMonitoringService, and sends each of four click handlers to the search menu, events,
 * research database or digital library screen.
 */
package com.pritetor.easthamilton;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

public class HomeActivity extends CTBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        screenName = "HOME";

        ViewStub stub = (ViewStub) findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_home);
        stub.inflate();

        super.onCreate(savedInstanceState);

        // This runs on every onCreate, for example after a rotation; for a service that is already
        // running, startService reaches its onStartCommand again instead of creating a second
        // instance.
        startService(new Intent(this, BluetoothMonitoringService.class));
    }

    public void onSearchMenu(View v)
    {
        Intent intent = new Intent(this, SearchMenuActivity.class);
        startActivity(intent);
    }

    public void onEvents(View v)
    {
        Intent intent = new Intent(this, CTEventsActivity.class);
        startActivity(intent);
    }

    public void onResearch(View v)
    {
        Intent intent = new Intent(this, DatabaseActivity.class);
        startActivity(intent);
    }

    public void onDigitalLibrary(View v)
    {
        Intent intent = new Intent(this, DigitalDownloadsActivity.class);
        startActivity(intent);
    }
}
