package com.zenmerel.gthx.managers;

// Hands analytics events to the analytics SDK the app holds, AppsFlyer (af-android-sdk 5.4.3: trackEvent).

import com.appsflyer.AppsFlyerLib;
import com.zenmerel.gthx.global.GThxApplication;

import java.util.HashMap;
import java.util.Map;

public enum AnalyticsManager {

    INSTANCE;

    /**
     * @param params rows of {key, value}, or null
     */
    public void logEvent(String eventName, String[][] params) {
        Map<String, Object> values = new HashMap<>();
        if (params != null) {
            for (String[] row : params) {
                if (row != null && row.length > 1) {
                    values.put(row[0], row[1]);
                }
            }
        }
        System.out.println("AnalyticsManager - logEvent " + eventName + " " + values);
        try {
            AppsFlyerLib.getInstance().trackEvent(GThxApplication.getInstance(), eventName, values);
        } catch (Exception e) {
            System.out.println("AnalyticsManager - logEvent failed " + e);
        }
    }

    /**
     * Media playback of a feed item.
     *
     * @param action   start, stop, pause, resume or progress
     * @param offset   the offset the callers pass ("0")
     * @param duration length in seconds
     * @param progress position in seconds
     */
    public void mediaEvent(String action, String itemId, String offset, String duration, String progress) {
        logEvent("MEDIA_EVENT", new String[][]{
                {"action", action}, {"item_id", itemId}, {"offset", offset}, {"duration", duration}, {"progress", progress}});
    }
}
