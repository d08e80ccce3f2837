/*
 * Turns an interval and a start delay into one AlarmManager repeating alarm whose PendingIntent
 * starts AnalyzeService.
 */
package com.obvavel.lab.notistory.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.obvavel.lab.notistory.service.AnalyzeService

class AlarmScheduler {
    companion object {
        /**
         * A repeating alarm, every interval ms from startDelay ms on, that starts AnalyzeService.
         */
        @JvmStatic
        fun schedule(context: Context, interval: Int, startDelay: Long) {
            val intent = Intent(AnalyzeService.action).setClass(context, AnalyzeService::class.java)
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
            // intent and refreshes it, so scheduling again does not add a second PendingIntent.
            val pendingIntent = CommonUtil.getForegroundServicePendingIntent(
                context, AnalyzeService.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC_WAKEUP counts from wall-clock time, hence currentTimeMillis plus startDelay, and
            // wakes the device. Inexact firing lets the system batch alarms, so runs drift. The
            // Int interval caps near 24.8 days.
            alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + startDelay,
                interval.toLong(),
                pendingIntent
            )
        }
    }
}
