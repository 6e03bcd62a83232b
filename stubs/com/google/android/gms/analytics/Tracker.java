package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Plain stand-in for the Google Analytics tracker (not served by any registry): it takes the hits and reports nothing.
 */
public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
