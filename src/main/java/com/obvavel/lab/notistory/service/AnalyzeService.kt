/*
 * A one-shot foreground service. AlarmScheduler's repeating alarm starts it using the action and
 * request code in its companion. Each start posts a notification on the badge channel and asks for
 * a listener rebind only when access is granted. It then tears itself down within the same call.
 */
package com.obvavel.lab.notistory.service

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.service.notification.NotificationListenerService
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obvavel.lab.notistory.NotificationListener
import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.constant.AppConstants

/**
 * Started by the periodic alarm: in the foreground for its short run, it asks Android to bind the
 * notification listener again while notification access is granted, then stops.
 */
class AnalyzeService : Service() {

    companion object {
        val requestCode = 3000
        val action = "com.obvavel.lab.notistory.action.ANALYZE"
        private const val NOTIFICATION_ID = 2
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, AppConstants.NOTIFICATION_BADGE_CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .build()
        // This must come first, because a service started through getForegroundService on Android
        // O and later has to call startForeground soon after it starts, or the system stops the
        // app.
        startForeground(NOTIFICATION_ID, notification)
        // getEnabledListenerPackages lists the packages holding notification access; without
        // access the rebind request is skipped.
        if (NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName)) {
            NotificationListenerService.requestRebind(ComponentName(this, NotificationListener::class.java))
        }
        // Passing true also removes the notification posted above, so it shows only for the length
        // of this call.
        stopForeground(true)
        stopSelf()
        // The next alarm starts the service again; the system does not recreate it after a kill.
        return START_NOT_STICKY
    }
}
