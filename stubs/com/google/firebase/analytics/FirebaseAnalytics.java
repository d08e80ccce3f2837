// Stand-in for Firebase Analytics, which this build cannot use: it keeps what the app logs (events
// as "name key=value ...", user properties) in memory instead of sending it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public final List<String> loggedEvents = new ArrayList<>();
    public final Map<String, String> userProperties = new HashMap<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        StringBuilder event = new StringBuilder(name);
        if (params != null) {
            for (String key : params.keySet()) {
                event.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        loggedEvents.add(event.toString());
    }

    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }
}
