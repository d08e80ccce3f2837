/*
 * Runs once per process start as the Application, on the main thread. It passes the remote-config
 * debug string to AppSettings, starts IgawCommon session tracking and initializes AppLogger. On
 * Android 8.0 and later it then creates the notification channel. Last, it schedules the
 * AnalyzeService alarm unless a matching PendingIntent already exists.
 */
package com.obvavel.lab.notistory;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.igaworks.IgawCommon;
import com.obvavel.lab.notistory.service.AnalyzeService;
import com.obvavel.lab.notistory.util.AlarmScheduler;
import com.obvavel.lab.notistory.util.AppLogger;
import com.obvavel.lab.notistory.util.AppSettings;
import com.obvavel.lab.notistory.util.CommonUtil;
import com.obvavel.lab.notistory.util.RemoteConfigManager;

public class NotiApp extends MultiDexApplication {
    public static final String ANALYTICS_TRACKING_ID = "UA-000000000-0";

    @Override
    public void onCreate() {
        super.onCreate();

        RemoteConfigManager remoteConfig = RemoteConfigManager.getInstance(this);
        // AtvGroup turns debug logging on for a group named as this string.
        AppSettings.getInstance().setDebug(this, remoteConfig.getString(RemoteConfigManager.DEBUG_KEY));

        IgawCommon.autoSessionTracking(this);

        AppLogger.initialize(this);

        // Notification channels exist only from API 26, and their APIs are absent on older
        // platforms, so those devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CommonUtil.createNotificationChannel(this);
        }

        // Schedule the alarm only when no matching PendingIntent is registered yet
        PendingIntent pIntent = CommonUtil.getForegroundServicePendingIntent(getApplicationContext(),
                AnalyzeService.Companion.getRequestCode(), new Intent(AnalyzeService.Companion.getAction()).setClass(getApplicationContext(), AnalyzeService.class),
                PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE makes the lookup return null instead of creating a PendingIntent.
        // Matching compares the request code and the intent's action and target class, not its
        // extras. So an alarm left pending from an earlier process start stops the schedule call
        // from running again.
        if (pIntent == null) {
            AlarmScheduler.Companion.schedule(getApplicationContext(), 21 * 1000000, 0);
        }
    }

}
