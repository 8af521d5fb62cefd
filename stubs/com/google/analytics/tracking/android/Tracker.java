// Stand-in for the analytics client's tracker: logs each hit it is sent instead of uploading it.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", "hit for " + trackingId + ": " + hit);
    }
}
