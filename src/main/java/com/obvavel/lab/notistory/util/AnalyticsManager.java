/*
 * Sends analytics events, each carrying one string parameter, through Firebase Analytics from a
 * single shared instance. The Firebase client is fetched on the first logEvent call using that
 * call's context, then reused for every later event.
 */
package com.obvavel.lab.notistory.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsManager {
    private static FirebaseAnalytics analytics;

    private AnalyticsManager() {
        super();
    }

    public static AnalyticsManager getInstance() {
        return AnalyticsManager.InstanceHolder.instance;
    }

    public void logEvent(Context context, String event, String key, String value) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }

        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        analytics.logEvent(event, bundle);
    }

    /**
     * The instance is created only when getInstance first reads this holder, and JVM class
     * initialization runs that creation once.
     */
    private static class InstanceHolder {
        private static final AnalyticsManager instance = new AnalyticsManager();
    }
}
