/*
 * Robolectric tests of NotificationListener's recording path. A helper builds real Notification
 * objects, wraps each in a StatusBarNotification and hands it to onNotificationPosted; the tests
 * then read back what was stored: repository rows, saved image files, cached PendingIntents, the
 * badge notification, a sync request and analytics events. Recording completes on background
 * threads, so every check first waits through awaitNotis, which polls and then pins the exact
 * count. The @Before step chooses which packages are kept and creates the listener, and the last
 * test uses a custom shadow to capture a notification that a foreground service drops, then feeds
 * it back as a removal.
 */
package com.obvavel.lab.notistory

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Process
import android.service.notification.StatusBarNotification
import com.google.firebase.analytics.FirebaseAnalytics
import com.obvavel.lab.notistory.constant.AppConstants
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.service.AnalyzeService
import com.obvavel.lab.notistory.util.AppSettings
import com.obvavel.lab.notistory.util.PendingIntentCache
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowService
import sync.SyncServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordingTest : AppTestCase() {
    private val app = RuntimeEnvironment.getApplication()
    private val chatApp = "com.chat.app"
    private lateinit var listener: NotificationListener
    private val repository get() = NotificationRepository.getOrCreateInstance(app)

    @Before
    fun selectApp() {
        // Only the chat app and "android" are selected; posts from any other package are expected
        // to be dropped.
        AppSettings.getInstance().setAppList(app, setOf(chatApp, "android"))
        listener = Robolectric.buildService(NotificationListener::class.java).create().get()
    }

    /**
     * An 8×8 bitmap filled with one colour: two made with the same colour have identical pixels,
     * which the icon-reuse test relies on.
     */
    private fun bitmap(color: Int) = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private fun post(
        title: String, text: String, sub: String? = null, time: Long = System.currentTimeMillis(),
        pkg: String = chatApp, extra: Notification.Builder.() -> Unit = {}
    ) {
        val builder = Notification.Builder(app, AppConstants.NOTIFICATION_CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(text)
        sub?.let { builder.setSubText(it) }
        builder.extra()
        // The arguments are package, op package, id 1, no tag, uid 0, pid 0, the notification, the
        // user, no override group key and the post time; tests move the time forward to keep posts
        // apart.
        listener.onNotificationPosted(
            StatusBarNotification(pkg, pkg, 1, null, 0, 0, builder.build(), Process.myUserHandle(), null, time)
        )
    }

    private fun notis() = repository.getRecentNotisByPackage(chatApp)

    /** Waits until the app has recorded [count] notis, then a little more for any stray one. */
    private fun awaitNotis(count: Int) {
        TestSupport.waitFor { notis().size >= count }
        // The extra 100 ms and the idle give a wrongly kept post time to arrive, so the exact
        // count check catches it.
        Thread.sleep(100)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(count, notis().size)
    }

    /**
     * single() throws unless exactly one badge notification exists, so a bare call to badge()
     * asserts that on its own.
     */
    private fun badge() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.single { it.channelId == AppConstants.NOTIFICATION_BADGE_CHANNEL }

    @Test
    fun postedNotificationIsRecordedWithChatHeaderImagesAndBadge() {
        // The test checks that this exact object comes back from PendingIntentCache under the
        // noti's id.
        val contentIntent = PendingIntent.getActivity(app, 0, Intent(Intent.ACTION_VIEW, Uri.parse("chat://a")), PendingIntent.FLAG_IMMUTABLE)
        post("Alice", "hello", "Room A") {
            setLargeIcon(bitmap(Color.RED))
            style = Notification.BigPictureStyle().bigPicture(bitmap(Color.BLUE))
            setContentIntent(contentIntent)
        }
        awaitNotis(1)
        val noti = notis()[0]
        assertEquals("Room A", noti.chatName)
        assertEquals("hello", noti.text)
        // The large icon and the big picture are written to files, and the noti stores their file
        // URIs.
        assertTrue(File(Uri.parse(noti.largeIcon).path!!).exists())
        assertTrue(File(Uri.parse(noti.picture).path!!).exists())
        assertSame(contentIntent, PendingIntentCache.getInstance().getPendingIntent(noti.id))
        // The chat is keyed by package and sub text, here "Room A".
        assertEquals(1, repository.getChat(chatApp, "Room A").unreadCount)
        assertEquals("Alice", repository.getHeader(chatApp).title)
        assertEquals(1, badge().number)

        // A second post 2 s later into another room gives two chats, two unread notis and a badge
        // number of 2.
        post("Bob", "hi", "Room B", noti.date + 2000)
        awaitNotis(2)
        assertEquals(2, repository.getChats(chatApp, 0).size)
        assertEquals(2, repository.totalUnreadCount)
        assertEquals(2, badge().number)
    }

    @Test
    fun filtersDropWhatIsNotKept() {
        val t = System.currentTimeMillis()
        // Seven posts go in, but only two remain in the repository, both from the chat app and
        // both titled Alice.
        post("Alice", "hello", time = t, pkg = "com.other.app")
        post("Alice", "hello", time = t, pkg = "android")
        post("3개의 새 메시지", "summary", time = t)
        post("", "", time = t + 10)
        post("Alice (2)", "hello", time = t + 20)
        post("Alice", "hello", time = t + 900)
        post("Alice", "hello", time = t + 1020)
        awaitNotis(2)
        // Even "android", which is in the selected list, ends up with no header.
        assertTrue(repository.getHeadersWithNotis(0).all { it.packageName == chatApp })
        assertEquals(listOf("Alice", "Alice"), notis().map { it.title })
        // No sub text: the title names the chat.
        assertEquals("Alice", notis()[0].chatName)
    }

    @Test
    fun tickerTextStandsInForMissingText() {
        // Text is empty, so the ticker becomes the stored text.
        post("Alice", "") { setTicker("from ticker") }
        awaitNotis(1)
        assertEquals("from ticker", notis()[0].text)
    }

    @Test
    fun identicalLargeIconReusesThePreviousFile() {
        post("Alice", "one", "Room") { setLargeIcon(bitmap(Color.RED)) }
        awaitNotis(1)
        // notis() lists newest first, so index 0 is the latest noti and its date is the base for
        // the next post.
        post("Alice", "two", "Room", notis()[0].date + 5000) { setLargeIcon(bitmap(Color.RED)) }
        awaitNotis(2)
        // Identical pixels mean the second noti points at the first one's icon file.
        assertEquals(notis()[1].largeIcon, notis()[0].largeIcon)
        // A 64×64 bitmap with one green pixel differs, so a new file is written.
        post("Alice", "three", "Room", notis()[0].date + 5000) { setLargeIcon(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { setPixel(3, 3, Color.GREEN) }) }
        awaitNotis(3)
        assertNotEquals(notis()[1].largeIcon, notis()[0].largeIcon)
        // An adaptive icon holds no bitmap: the noti is kept without one.
        post("Alice", "four", "Room", notis()[0].date + 5000) { setLargeIcon(Icon.createWithAdaptiveBitmap(bitmap(Color.RED))) }
        awaitNotis(4)
        assertEquals("four", notis()[0].text)
    }

    @Test
    fun firstNotificationOfTheDaySendsSyncAndAnalyticsOnce() {
        // A local server on port 8765 collects the request bodies the test expects the app to
        // send.
        val server = SyncServer(8765)
        try {
            post("Alice", "one")
            awaitNotis(1)
            TestSupport.waitFor { server.received().isNotEmpty() }
            val sync = JSONObject(server.received()[0])
            assertEquals(AppSettings.getInstance().getAdId(app), sync.getString("adId"))
            assertTrue(sync.has("phModel") && sync.has("osVersion") && sync.has("lang"))
            // A second post on the same day, 5 s later, must not sync again; the 200 ms sleep
            // gives any stray request time to arrive.
            post("Alice", "two", time = System.currentTimeMillis() + 5000)
            awaitNotis(2)
            Thread.sleep(200)
            assertEquals(1, server.received().size)
            val events = FirebaseAnalytics.getInstance(app).loggedEvents
            // The analytics event for a received noti is counted once across both posts.
            assertEquals(1, events.count { it == "NotiEvent Value=Noti Receive" })
        } finally {
            server.stop()
        }
    }

    /** Keeps the foreground notification a service takes down, which Android hands to the listener. */
    @Implements(Service::class)
    class KeepingStoppedForegroundNotification : ShadowService() {
        var removed: Notification? = null

        @Implementation
        override fun stopForeground(removeNotification: Boolean) {
            // Captured before handing over to the normal shadow behaviour, so the test can pass it
            // back to the listener.
            removed = lastForegroundNotification
            super.stopForeground(removeNotification)
        }
    }

    @Test
    @Config(shadows = [KeepingStoppedForegroundNotification::class])
    fun removingNotificationOfTheAppChannelCancelsBadgeButAnalyzeServicesLeavesIt() {
        post("Alice", "one")
        awaitNotis(1)
        // Confirms that exactly one badge exists before any removal.
        badge()
        fun removed(notification: Notification) = listener.onNotificationRemoved(
            StatusBarNotification(app.packageName, app.packageName, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0)
        )
        // Starting AnalyzeService makes it take down its foreground notification, which the shadow
        // keeps.
        val analyze = Robolectric.buildService(AnalyzeService::class.java).create().startCommand(0, 1).get()
        // A removal of AnalyzeService's notification leaves the badge in place, as the next call
        // checks.
        removed(Shadow.extract<KeepingStoppedForegroundNotification>(analyze).removed!!)
        badge()
        // Removing a notification on the app's main channel cancels the badge, leaving nothing
        // posted.
        removed(Notification.Builder(app, AppConstants.NOTIFICATION_CHANNEL).setSmallIcon(R.mipmap.ic_launcher).build())
        assertTrue(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.isEmpty())
    }
}
