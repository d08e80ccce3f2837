/*
 * Drives the chat-room list and the per-chat detail list of one messenger package through
 * Robolectric. Each test starts from the three notis that recordTwoChats stores, and opens a
 * screen with startChatRooms or startDetail. It then acts on the screen's rows or menu and checks
 * both the visible rows and what NotificationRepository holds. Rows are read only after
 * TestSupport.settle. Counts that change after a background reload are polled with waitFor or
 * awaitReloads rather than read at once.
 */
package com.obvavel.lab.notistory

import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvavel.lab.notistory.activity.AtvChatRoomList
import com.obvavel.lab.notistory.activity.AtvDetailList
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.util.DateFormatter
import com.obvavel.lab.notistory.util.PendingIntentCache
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ChatScreensTest : AppTestCase() {
    private val app = RuntimeEnvironment.getApplication()
    private val chatApp = "com.chat.app"
    /**
     * A getter, so every use calls getOrCreateInstance again instead of keeping one instance
     * captured when the test object was built.
     */
    private val repository get() = NotificationRepository.getOrCreateInstance(app)

    /**
     * Runs before each test: Room A gets two notis from Alice at 1,000 and 2,000, and Room B gets
     * one from Bob at 3,000. That makes Room B the newest chat and leaves Room A with two unread.
     */
    @Before
    fun recordTwoChats() {
        TestSupport.record(chatApp, "Alice", "first", "Room A", 1_000)
        TestSupport.record(chatApp, "Alice", "second", "Room A", 2_000)
        TestSupport.record(chatApp, "Bob", "hello", "Room B", 3_000)
    }

    /**
     * Settles first and only then looks the list up, so callers read rows after pending work has
     * been run.
     */
    private fun list(activity: android.app.Activity): RecyclerView {
        TestSupport.settle()
        return activity.findViewById(R.id.recycler_view)
    }

    /**
     * Reads only the child views now attached to the RecyclerView, not every adapter item, so a
     * long list yields just the rows that are laid out.
     */
    private fun rows(list: RecyclerView, id: Int) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }

    private fun startChatRooms(): AtvChatRoomList {
        val intent = Intent(app, AtvChatRoomList::class.java).putExtra("packageName", chatApp).putExtra("appName", "chat")
        val rooms = Robolectric.buildActivity(AtvChatRoomList::class.java, intent).setup().get()
        // Blocks until the adapter has at least one item, so this helper needs a stored chat for
        // the package; callers can read rows right after it returns.
        TestSupport.waitFor { rooms.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount > 0 }
        return rooms
    }

    /**
     * Passes the chat name and package as extras; the favorites test uses an empty chat name with
     * the package "favorite".
     */
    private fun startDetail(chat: String, pkg: String = chatApp): AtvDetailList {
        val intent = Intent(app, AtvDetailList::class.java).putExtra("packageName", pkg).putExtra("chatName", chat)
        return Robolectric.buildActivity(AtvDetailList::class.java, intent).setup().get()
    }

    @Test
    fun chatRoomsListBothChatsWithUnreadCountsAndDeleteOne() {
        val rooms = startChatRooms()
        val list = list(rooms)
        // Newest chat first: Room B (last at 3,000) sits above Room A (last at 2,000), with unread
        // counts 1 and 2 matching the notis stored for each.
        assertEquals(listOf("Room B", "Room A"), rows(list, R.id.tv_chat_name))
        assertEquals(listOf("1", "2"), rows(list, R.id.tv_unread_count))
        // Each row's chat name and last message must start at the same left edge.
        for (row in (0 until list.childCount).map { list.getChildAt(it) }) {
            assertEquals(row.findViewById<View>(R.id.tv_chat_name).left, row.findViewById<View>(R.id.tv_last_message).left)
        }

        // Enters select mode: tapping a row then selects it rather than opening it, and the
        // counter shows the select-count string formatted with 1.
        rooms.onOptionsItemSelected(RoboMenuItem(R.id.menu_delete))
        TestSupport.settle()
        list.getChildAt(0).performClick()
        assertEquals(String.format(rooms.getString(R.string.STR_select_count), 1), rooms.findViewById<TextView>(R.id.tv_select_count).text)
        rooms.findViewById<Button>(R.id.btn_delete).performClick()
        // Deleting Room B removes its chat and its notis but keeps both of Room A's notis. The
        // adapter shrinks to one only after its reload, hence the wait at the end.
        assertEquals(listOf("Room A"), repository.getChats(chatApp, 0).map { it.chatName })
        assertTrue(repository.getRecentNotisForChat(chatApp, "Room B").isEmpty())
        assertEquals(2, repository.getRecentNotisForChat(chatApp, "Room A").size)
        TestSupport.waitFor { list.adapter!!.itemCount == 1 }
    }

    @Test
    fun aBurstOfMessagesLeavesTheRoomShowingTheLastOneAndItsCount() {
        val rooms = startChatRooms()
        // The messages wait on the main looper together, as the listener hands them on.
        for (i in 1..8) {
            // Each posted runnable records one noti, with timestamps 10,001 through 10,008; they
            // run together when the main looper is idled below.
            Handler(Looper.getMainLooper()).post { TestSupport.record(chatApp, "Alice", "burst $i", "Room A", 10_000L + i) }
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Waits for the reloads those records trigger, so the assertions judge the final list
        // rather than one in between.
        TestSupport.awaitReloads()
        val list = list(rooms)
        // Room A now holds the newest noti (10,008 beats Room B's 3,000), so it moves to the top
        // showing "burst 8". Its shown count must equal what the repository holds, not a fixed
        // number.
        assertEquals(listOf("Room A", "Room B"), rows(list, R.id.tv_chat_name))
        assertEquals("burst 8", rows(list, R.id.tv_last_message)[0])
        assertEquals(repository.getChat(chatApp, "Room A").unreadCount.toString(), rows(list, R.id.tv_unread_count)[0])
    }

    @Test
    fun deletingEveryNamedChatKeepsTheAppWhileItsFormalMessagesRemain() {
        // A noti with an empty sender and an empty chat name, the kind the formal-message path
        // collects.
        TestSupport.record(chatApp, "", "notice", "", 50)
        val rooms = startChatRooms()
        rooms.onOptionsItemSelected(RoboMenuItem(R.id.menu_delete))
        val list = list(rooms)
        // Only the first two rows are checked: the two named rooms, which are then both selected
        // and deleted.
        assertEquals(listOf("Room B", "Room A"), rows(list, R.id.tv_chat_name).take(2))
        list.getChildAt(0).performClick()
        list.getChildAt(1).performClick()
        rooms.findViewById<Button>(R.id.btn_delete).performClick()
        // With both named rooms gone, the one noti under a null chat remains, and because of it
        // the app's header stays listed.
        assertEquals(1, repository.countNotisForChat(chatApp, null))
        assertEquals(listOf(chatApp), repository.getHeadersWithNotis(0).map { it.packageName })
    }

    @Test
    fun pullToRefreshJudgesTheListOnceItsReloadHasComeBack() {
        val rooms = startChatRooms()
        // The reloads wait behind a held task on their thread, as behind a slow query.
        val held = CountDownLatch(1)
        // Occupies the single RxJava scheduler until the latch opens, so any work later scheduled
        // there waits behind it.
        Schedulers.single().scheduleDirect { held.await() }
        try {
            // Delete all is confirmed while reloads are held back. A refresh is then fired by
            // reading SwipeRefreshLayout's private listener field through reflection and calling
            // it directly.
            rooms.onOptionsItemSelected(RoboMenuItem(R.id.menu_delete_all))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            val swipe = rooms.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            TestSupport.settle(2_500)
        } finally {
            // Released in finally, so the scheduler thread is freed even when a step above throws;
            // otherwise later work on Schedulers.single would stay blocked.
            held.countDown()
        }
        TestSupport.awaitReloads()
        // Only once the held reload has come back must the no-data toast and the empty layer show.
        assertEquals(app.getString(R.string.STR_list_no_data), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, rooms.findViewById<View>(R.id.ll_no_data).visibility)
    }

    @Test
    fun rowAndFormalMessageOpenTheirNotisAndDeleteAllEmptiesTheApp() {
        // More rooms than a page, and a noti with neither title nor sub text, as the listener
        // stores it.
        for (i in 1..13) TestSupport.record(chatApp, "P$i", "m", "Room P$i", 100L + i)
        TestSupport.record(chatApp, "", "notice", "", 50)
        val rooms = startChatRooms()
        // Rows run Room B (3,000), Room A (2,000), then the P rooms at 101 to 113, so child 1 is
        // Room A. Tapping it starts AtvDetailList with that chat name.
        list(rooms).getChildAt(1).performClick()
        val detail = shadowOf(rooms).nextStartedActivity
        assertEquals(AtvDetailList::class.java.name, detail.component!!.className)
        assertEquals("Room A", detail.getStringExtra("chatName"))

        // The formal-message button shows because a noti with no title or sub text exists. The
        // intent it starts is built into a real AtvDetailList to check that it lists only that
        // noti.
        val formalButton = rooms.findViewById<Button>(R.id.btn_formal_message)
        assertEquals(View.VISIBLE, formalButton.visibility)
        formalButton.performClick()
        val formal = Robolectric.buildActivity(AtvDetailList::class.java, shadowOf(rooms).nextStartedActivity).setup().get()
        assertEquals(listOf("notice"), rows(list(formal), R.id.tv_text))

        // Once confirmed, delete all removes the chats, the notis and the header. The empty layer
        // appears only after the reload, hence the wait.
        rooms.onOptionsItemSelected(RoboMenuItem(R.id.menu_delete_all))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.settle()
        assertTrue(repository.getChats(chatApp, 0).isEmpty())
        assertEquals(0, repository.countNotisForChat(chatApp, null))
        assertNull(repository.getHeader(chatApp))
        TestSupport.waitFor { rooms.findViewById<View>(R.id.ll_no_data).visibility == View.VISIBLE }
        assertEquals(0, list(rooms).adapter!!.itemCount)
    }

    @Test
    fun detailListShowsTheChatNewestFirstAndMarksItRead() {
        val detail = startDetail("Room A")
        // Newest first: "second" (2,000) above "first" (1,000).
        assertEquals(listOf("second", "first"), rows(list(detail), R.id.tv_text))
        // Opening the detail marks Room A read, so only Room B's single unread is left in the
        // total.
        assertEquals(0, repository.getChat(chatApp, "Room A").unreadCount)
        assertEquals(1, repository.totalUnreadCount)
    }

    @Test
    fun linksInMessagesAreTappable() {
        TestSupport.record(chatApp, "Carol", "menu at https://example.org/menu", "Room C", 4_000)
        val text = list(startDetail("Room C")).getChildAt(0).findViewById<TextView>(R.id.tv_text)
        // The message text must carry exactly one URLSpan, for the address inside it.
        val links = (text.text as android.text.Spanned).getSpans(0, text.text.length, android.text.style.URLSpan::class.java)
        assertEquals(listOf("https://example.org/menu"), links.map { it.url })
    }

    @Test
    fun starringListsTheNotiAmongFavoritesAndUnstarringThereDropsItWithItsDayLabel() {
        // 86,400,000 ms is one day, so "third" falls on a later day than "second" and "first".
        TestSupport.record(chatApp, "Alice", "third", "Room A", 1_000 + 86_400_000)
        val detail = startDetail("Room A")
        // Rows 0 and 1 are "third" and "second" (newest first), and both get starred.
        for (row in 0..1) list(detail).getChildAt(row).findViewById<ImageButton>(R.id.iv_favorite).performClick()
        assertEquals(listOf("third", "second"), repository.favoriteNotis.map { it.text })
        // The favorites list is opened as a detail list with an empty chat name and the package
        // "favorite".
        val favorites = list(startDetail("", "favorite"))
        assertEquals(listOf("third", "second"), rows(favorites, R.id.tv_text))

        // Unstarring "third" inside the favorites list drops its row. The remaining row must then
        // carry the day label for 2,000 itself.
        favorites.getChildAt(0).findViewById<ImageButton>(R.id.iv_favorite).performClick()
        TestSupport.settle()
        assertEquals(listOf("second"), rows(favorites, R.id.tv_text))
        assertEquals(DateFormatter.getDayLabel(2_000, app), rows(favorites, R.id.tv_header)[0])
    }

    @Test
    fun longPressCopiesOrDeletes() {
        TestSupport.record(chatApp, "Alice", "third", "Room A", 1_000 + 86_400_000)
        val detail = startDetail("Room A")
        // Long-presses the top row, picks the dialog entry at the given index, then settles.
        fun chooseInMenu(which: Int) {
            assertTrue(list(detail).getChildAt(0).performLongClick())
            val menu = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            menu.listView.performItemClick(null, which, 0)
            TestSupport.settle()
        }
        // Entry 0 copies the top row's text ("third") to the clipboard; entry 2 deletes that noti
        // from the repository and the list.
        chooseInMenu(0)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("third", clipboard.primaryClip!!.getItemAt(0).text)
        chooseInMenu(2)
        assertEquals(listOf("second", "first"), repository.getRecentNotisForChat(chatApp, "Room A").map { it.text })
        assertEquals(listOf("second", "first"), rows(list(detail), R.id.tv_text))
        // The day labels follow: both are of one day, labelled once at the top.
        val dayLabels = (0 until 2).map { list(detail).getChildAt(it).findViewById<TextView>(R.id.tv_header) }
        // 1,000 and 2,000 fall on the same day, so the top row shows the label and the second row
        // hides its header.
        assertEquals(DateFormatter.getDayLabel(1_000, app), dayLabels[0].text.toString())
        assertEquals(listOf(View.VISIBLE, View.GONE), dayLabels.map { it.visibility })
    }

    @Test
    fun tapSendsTheCachedIntentElseLaunchesTheAppElseSaysItIsGone() {
        val detail = startDetail("Room B")
        val text = { list(detail).getChildAt(0).findViewById<TextView>(R.id.tv_text) }
        // Step one: with no cached intent and no launcher activity for the package, a tap shows
        // the removed-app toast formatted with "CHAT".
        text().performClick()
        assertEquals(app.getString(R.string.STR_toast_remove_app).format("CHAT"), ShadowToast.getTextOfLatestToast())

        // Step two: once a MAIN/LAUNCHER activity is registered for the package, the tap launches
        // it.
        val launcher = android.content.ComponentName(chatApp, "$chatApp.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher,
            android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        text().performClick()
        assertEquals(chatApp, shadowOf(detail).nextStartedActivity.`package`)

        val noti = repository.getRecentNotisForChat(chatApp, "Room B")[0]
        val open = Intent(Intent.ACTION_VIEW, Uri.parse("chat://room-b"))
        // Step three: a PendingIntent is cached under the noti's id. The next tap starts that
        // intent's data, which is read from the application's shadow rather than the activity's.
        PendingIntentCache.getInstance().addPendingIntent(noti.id, PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_IMMUTABLE))
        text().performClick()
        assertEquals(open.data, shadowOf(app).nextStartedActivity.data)
    }
}
