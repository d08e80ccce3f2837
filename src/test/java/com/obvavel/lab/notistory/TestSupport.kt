package com.obvavel.lab.notistory

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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
