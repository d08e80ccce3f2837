// Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common), which this build
// cannot use. Like the real one that Firebase's start-up provider creates, a default app exists
// from the first look-up on, holding the application context.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        if (apps.isEmpty()) {
            apps.add(new FirebaseApp(context.getApplicationContext()));
        }
        return new ArrayList<>(apps);
    }

    public static synchronized Context getDefaultContext() {
        return apps.isEmpty() ? null : apps.get(0).context;
    }
}
