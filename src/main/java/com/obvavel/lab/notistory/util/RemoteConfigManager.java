/*
 * Reads Firebase Remote Config values and keeps them refreshed. The first getInstance call creates
 * the manager and, only if a Firebase app exists for the context, applies default settings and the
 * in-app defaults resource, then starts a fetch. A successful fetch is activated, and the getters
 * read whatever values are active, falling back to false, an empty string or null when reading
 * throws.
 */
package com.obvavel.lab.notistory.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.obvavel.lab.notistory.R;

import java.util.ArrayList;
import java.util.List;

public class RemoteConfigManager {
    private static final String TAG = "RemoteConfigUtil";
    public static final String DEFAULT_CHECKED_APP_KEY = "DEFAULT_CHECKED_APP";
    public static final String MESSENGER_CHECKED_APP_KEY = "MESSENGER_CHECKED_APP";
    public static final String SNS_CHECKED_APP_KEY = "SNS_CHECKED_APP";
    public static final String SHOPPING_CHECKED_APP_KEY = "SHOPPING_CHECKED_APP";
    public static final String GAME_CHECKED_APP_KEY = "GAME_CHECKED_APP";
    public static final String SMS_CHECKED_APP_KEY = "SMS_CHECKED_APP";

    public static final String DEBUG_KEY = "debugKey";

    public static final String IS_AD_KEY = "isAd";
    public static final String IS_GOOGLE_ADMOB_KEY = "isGoogleAdMob";
    public static final String START_EVENT_DATE_KEY = "startEventDate";
    public static final String END_EVENT_DATE_KEY = "endEventDate";

    private static RemoteConfigManager instance;

    /**
     * Synchronized so that concurrent first calls create and initialize only one instance; the
     * context passed on later calls is ignored.
     */
    public static synchronized RemoteConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteConfigManager();
            instance.initRemoteConfig(context.getApplicationContext());
        }

        return instance;
    }

    private void initRemoteConfig(Context context) {
        // Skips all setup, including the first fetch, when no FirebaseApp has been initialized,
        // since Remote Config needs a default app.
        if (!FirebaseApp.getApps(context).isEmpty()) {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            // The builder is built with no options changed, so developer mode is off in the
            // settings applied here.
            FirebaseRemoteConfigSettings.Builder configSettings =
                    new FirebaseRemoteConfigSettings.Builder();
            remoteConfig.setConfigSettings(configSettings.build());
            remoteConfig.setDefaults(R.xml.remote_config_defaults); // set in-app default parameter value

            fetchRemoteConfig();
        }
    }

    public void fetchRemoteConfig() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        if (remoteConfig == null) {
            return;
        }

        // Values fetched less than this many seconds ago are served from the cache without
        // contacting the server.
        long cacheExpiration = 3600; // 1 hour in seconds
        // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        AppLogger.debugWithTag(TAG, "fetchExpiration cacheExpiration " + cacheExpiration);

        // The fetch is asynchronous and this method returns before it ends, so reads made right
        // afterwards may still give defaults or earlier activated values.
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (null != task) {
                            if (task.isSuccessful()) {
                                AppLogger.debugWithTag(TAG, "Fetch Successful");
                                // Makes the fetched values the active ones; without this step a
                                // successful fetch would not change what the getters return.
                                remoteConfig.activateFetched();
                            } else {
                                AppLogger.debugWithTag(TAG, "Fetch NOT Successful");
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure the values already active stay in use.
                        AppLogger.debugWithTag(TAG, "Fetch failed");
                    }
                });
    }

    /**
     * Returns false when the key has neither a fetched nor a default value, and also when an
     * exception is caught.
     */
    public boolean getBoolean(String key) {
        try {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            if (remoteConfig != null) {
                return remoteConfig.getBoolean(key);
            }
        } catch (Exception e) {
            AppLogger.errorWithTag(TAG, "getString e " + e);
        }

        return false;
    }

    public String getString(String key) {
        try {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            if (remoteConfig != null) {
                // Gives the active value, or an empty string for a key with neither a fetched nor
                // a default value.
                return remoteConfig.getString(key);
            }
        } catch (Exception e) {
            AppLogger.errorWithTag(TAG, "getString e " + e);
        }

        return "";
    }

    public List<String> getStringList(String key) {
        try {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            if (remoteConfig != null) {
                // Splits on semicolons, so "a;b;;c" gives a, b, an empty item and c, while
                // trailing separators add no items, so "a;b;" gives a and b.
                String[] stringList = remoteConfig.getString(key).split(";");
                List<String> arrayList = new ArrayList<>();
                for (String s : stringList) {
                    arrayList.add(s);
                }

                return arrayList;
            }
        } catch (Exception e) {
            AppLogger.errorWithTag(TAG, "getString e " + e);
        }

        // Reached only after an exception is caught, so callers get null instead of an empty list.
        return null;
    }
}
