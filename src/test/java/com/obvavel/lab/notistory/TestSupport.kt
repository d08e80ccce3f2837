package com.obvavel.lab.notistory

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obvavel.lab.notistory.database.DBHelper
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.network.NetworkManager
import com.obvavel.lab.notistory.util.AnalyticsManager
import com.obvavel.lab.notistory.util.PendingIntentCache
import com.obvavel.lab.notistory.util.RemoteConfigManager
import com.obvavel.lab.notistory.database.model.NotiItem
import com.obvavel.lab.notistory.util.NotificationHelper
import com.obvavel.lab.notistory.util.VibrateKeywordCache
import androidx.core.app.NotificationManagerCompat
import org.junit.After
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * The app's singletons outlive a test in Robolectric's class loader, holding the test's
 * Application and database: each test class extends this to start from a fresh install.
 */
abstract class AppTestCase {
    @After
    fun resetSingletons() {
        // androidx caches the notification-access setting while it reads as unset, as it does
        // after Robolectric's reset: read it once as empty so the next test starts without access.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, "enabled_notification_listeners", "")
        NotificationManagerCompat.getEnabledListenerPackages(RuntimeEnvironment.getApplication())
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).close()
        for ((type, field) in listOf(
            DBHelper::class.java to "instance", NotificationRepository::class.java to "instance",
            RemoteConfigManager::class.java to "instance", NetworkManager::class.java to "instance",
            PendingIntentCache::class.java to "instance", VibrateKeywordCache::class.java to "instance",
            AnalyticsManager::class.java to "analytics", FirebaseRemoteConfig::class.java to "instance",
            FirebaseAnalytics::class.java to "instance"
        )) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        FirebaseApp::class.java.getDeclaredField("apps").apply { isAccessible = true }.let {
            (it.get(null) as MutableList<*>).clear()
        }
    }
}

/**
 * What Android does for the app on a phone: grants the manifest's permissions at install, and
 * notification access when the user turns it on.
 */
object TestSupport {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    fun grantManifestPermissions() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(*info.requestedPermissions!!)
    }

    /** Records a noti as the listener hands it on, returning it. */
    fun record(pkg: String, title: String, text: String, chat: String, time: Long): NotiItem {
        val noti = NotiItem()
        noti.setPackageName(pkg)
        noti.setAppName(pkg.split('.')[1])
        noti.setTitle(title)
        noti.setText(text)
        noti.setChatName(chat)
        noti.setDate(time)
        NotificationHelper.recordNotification(app, noti)
        return noti
    }

    /** Lets the main looper run, frames included, for the given time. */
    fun settle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Lets every reload the database's notices started come back: the reloads run in turn on
     * Rx's single thread, so once a task queued behind them has run, their results wait on the
     * main looper.
     */
    fun awaitReloads() {
        Completable.complete().subscribeOn(Schedulers.single()).blockingAwait()
        settle()
    }

    fun grantNotificationAccess() {
        Settings.Secure.putString(
            app.contentResolver, "enabled_notification_listeners",
            "${app.packageName}/${NotificationListener::class.java.name}"
        )
    }

    /**
     * Runs the main looper until the condition holds, for work that comes back from Rx's IO
     * threads; fails after 5 s.
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in 5 s" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
