/*
 * Robolectric tests of app start. They cover what NotiApp sets up when the application is created,
 * how AnalyzeService reacts to notification access, and how the splash screen either proceeds or
 * closes depending on manifest permissions. Each test reads the shared application from
 * RuntimeEnvironment and relies on AppTestCase and TestSupport for granting access and permissions
 * and for waiting. Services and activities are driven through Robolectric controllers, and the
 * main looper is advanced by hand, so timing is explicit.
 */
package com.obvavel.lab.notistory

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import com.obvavel.lab.notistory.activity.AtvIntro
import com.obvavel.lab.notistory.activity.AtvMain
import com.obvavel.lab.notistory.constant.AppConstants
import com.obvavel.lab.notistory.service.AnalyzeService
import com.obvavel.lab.notistory.util.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNotificationListenerService
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTestCase() {
    /**
     * The application's onCreate has already run when a test starts, so the channels and alarm it
     * sets up are in place.
     */
    private val app = RuntimeEnvironment.getApplication() as NotiApp

    private fun alarmManager() = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    @Test
    fun appStartCreatesChannelsAndSchedulesAnalyzeAlarmOnce() {
        val channels = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels
        assertEquals(
            setOf(AppConstants.NOTIFICATION_CHANNEL, AppConstants.NOTIFICATION_BADGE_CHANNEL),
            channels.map { it.id }.toSet()
        )
        // Exactly one alarm means app start scheduled once.
        val alarms = shadowOf(alarmManager()).scheduledAlarms
        assertEquals(1, alarms.size)
        // 21 * 1000000 ms is 21,000 seconds, which is 5 hours 50 minutes between AnalyzeService
        // runs.
        assertEquals(21 * 1000000L, alarms[0].interval)
        // savedIntent is the intent the PendingIntent was created with, so its component names the
        // service the alarm starts.
        val started = shadowOf(alarms[0].operation).savedIntent
        assertEquals(AnalyzeService::class.java.name, started.component!!.className)

        // A second start finds the PendingIntent and schedules nothing more.
        alarmManager().cancel(alarms[0].operation)
        // AlarmManager.cancel removes the alarm but leaves the PendingIntent itself alive, which
        // is what this second start finds.
        app.onCreate()
        assertTrue(shadowOf(alarmManager()).scheduledAlarms.isEmpty())
    }

    @Test
    fun analyzeServiceAsksForRebindOnlyWithNotificationAccess() {
        // The same action and class that AlarmScheduler uses, so the service gets the intent an
        // alarm would deliver.
        val intent = Intent(AnalyzeService.action).setClass(app, AnalyzeService::class.java)
        // The rebind counter is static on the shadow, so the test compares against the value
        // before the run rather than against zero.
        val before = ShadowNotificationListenerService.getRebindRequestCount()
        val denied = Robolectric.buildService(AnalyzeService::class.java, intent).create().startCommand(0, 1).get()
        // Without access the count is unchanged, yet the service still stops itself.
        assertEquals(before, ShadowNotificationListenerService.getRebindRequestCount())
        assertTrue(shadowOf(denied).isStoppedBySelf)

        TestSupport.grantNotificationAccess()
        val granted = Robolectric.buildService(AnalyzeService::class.java, intent).create().startCommand(0, 2).get()
        // Exactly one more rebind request once access is granted.
        assertEquals(before + 1, ShadowNotificationListenerService.getRebindRequestCount())
        assertTrue(shadowOf(granted).isStoppedBySelf)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun splashShowsItsIconStoresAdIdAndOpensMainScreenAfter800ms() {
        // Granting every manifest permission keeps the permission check from closing the splash.
        TestSupport.grantManifestPermissions()
        val intro = Robolectric.buildActivity(AtvIntro::class.java).setup().get()
        val icon = (intro.findViewById<ViewGroup>(R.id.ll_intro).getChildAt(0) as ImageView).drawable as BitmapDrawable
        // The centre pixel of the icon must not be the orange color, so a bitmap that is only an
        // orange fill fails.
        assertNotEquals(intro.getColor(R.color.orange), icon.bitmap.getPixel(icon.bitmap.width / 2, icon.bitmap.height / 2))
        // Laying out the first frame moves the clock a little; the splash waits 800 ms from resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        // At 700 ms no activity has been started yet.
        assertNull(shadowOf(intro).nextStartedActivity)

        // Another 100 ms reaches the 800 ms delay, after which AtvMain is started and the splash
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(AtvMain::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)
        // The advertising id is stored from a background thread, so the test polls until the
        // stored value is non-empty.
        TestSupport.waitFor { AppSettings.getInstance().getAdId(app).isNotEmpty() }
    }

    @Test
    fun splashClosesWhenAPermissionIsDenied() {
        // No permissions are granted here, so setup alone runs into the denial path.
        val intro = Robolectric.buildActivity(AtvIntro::class.java).setup().get()
        assertTrue(intro.isFinishing)
        // The toast text shows the denial branch was taken.
        assertEquals(app.getString(R.string.STR_security_deny), ShadowToast.getTextOfLatestToast())
        // The splash closes without starting AtvMain.
        assertNull(shadowOf(intro).nextStartedActivity)
    }
}
