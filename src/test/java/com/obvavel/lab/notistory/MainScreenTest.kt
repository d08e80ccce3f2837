/*
 * Drives AtvMain: its pager of group pages that list apps by newest noti, select-and-delete mode,
 * delete all, back handling, and the screens it starts. Those screens include the first-run chain
 * of terms, tutorial and app selection. setUpUsedInstall stores the settings and notis of an
 * install past its first run before startMain is called. page switches the pager and waits until
 * that page's fragment has headers before rows are read. Started activities are read off the
 * activity's shadow, and results are fed back with receiveResult.
 */
package com.obvavel.lab.notistory

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.obvavel.lab.notistory.activity.AtvAppList
import com.obvavel.lab.notistory.activity.AtvChatRoomList
import com.obvavel.lab.notistory.activity.AtvGroup
import com.obvavel.lab.notistory.activity.AtvMain
import com.obvavel.lab.notistory.activity.AtvSearch
import com.obvavel.lab.notistory.activity.AtvTermDialog
import com.obvavel.lab.notistory.activity.AtvTutorial
import com.obvavel.lab.notistory.adapter.GroupPagerAdapter
import com.obvavel.lab.notistory.constant.AppConstants
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.database.model.GroupAppItem
import com.obvavel.lab.notistory.database.model.GroupItem
import com.obvavel.lab.notistory.util.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTestCase() {
    private val app = RuntimeEnvironment.getApplication()
    private val repository get() = NotificationRepository.getOrCreateInstance(app)

    /** An install past its first run, with notis of two apps (the messenger's newest). */
    private fun setUpUsedInstall() {
        AppSettings.getInstance().setIsTermCheck(app, true)
        AppSettings.getInstance().setAppList(app, setOf("com.mail.app", "com.chat.app"))
        TestSupport.grantNotificationAccess()
        TestSupport.record("com.mail.app", "Invoice", "due", "Inbox", 1_000)
        TestSupport.record("com.chat.app", "Alice", "hi", "Room", 2_000)
    }

    private fun startMain(): AtvMain = Robolectric.buildActivity(AtvMain::class.java).setup().get()

    private fun page(main: AtvMain, index: Int): RecyclerView {
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = index
        TestSupport.settle()
        // The fragment comes from the pager's adapter. The wait needs headerCount above 0, so this
        // helper suits only pages with at least one app.
        val fragment = (pager.adapter as GroupPagerAdapter).getItem(index)
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        TestSupport.waitFor { fragment.headerCount > 0 }
        TestSupport.settle()
        return list
    }

    /**
     * Reads the app name shown in each attached row.
     */
    private fun rowTexts(list: RecyclerView) = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<TextView>(R.id.tv_app_name).text.toString()
    }

    /** A layer of the page that holds the list: its empty states and the main tutorial. */
    private fun layer(list: RecyclerView, id: Int) = (list.parent.parent as View).findViewById<View>(id)

    @Test
    fun mainScreenShowsAppsNewestFirstAndAPagePerGroup() {
        setUpUsedInstall()
        val group = GroupItem().apply { name = "Work"; order = 1 }
        repository.saveGroup(group)
        repository.saveGroupApp(GroupAppItem("Work", "com.mail.app"))

        val main = startMain()
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        // Page titles follow the stored groups: All, then Work at order 1.
        assertEquals(listOf("All", "Work"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) })
        // All lists chat (2,000) above mail (1,000), while Work lists only its mail app.
        assertEquals(listOf("chat", "mail"), rowTexts(page(main, 0)))
        assertEquals(listOf("mail"), rowTexts(page(main, 1)))
        // No activity is started on this used install: no terms, tutorial or app selection.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun selectModeDeletesTheChosenApps() {
        setUpUsedInstall()
        // A third app with the oldest noti (500), so the rows read chat, mail, game.
        TestSupport.record("com.game.app", "Quest", "done", "Guild", 500)
        val main = startMain()
        val list = page(main, 0)
        main.onOptionsItemSelected(RoboMenuItem(R.id.menu_delete))
        TestSupport.settle()
        // Rows 1 and 2, mail and game, are selected, and the counter reads the select-count string
        // with 2.
        list.getChildAt(1).performClick()
        list.getChildAt(2).performClick()
        assertEquals(String.format(main.getString(R.string.STR_select_count), 2), main.findViewById<TextView>(R.id.tv_select_count).text)
        main.findViewById<Button>(R.id.btn_delete).performClick()
        assertEquals(listOf("com.chat.app"), repository.allHeaders.map { it.packageName })
        assertTrue(repository.getRecentNotisByPackage("com.mail.app").isEmpty())
        // After the delete only chat's header remains, mail's notis are gone, and the action bar
        // shows again.
        assertTrue(main.supportActionBar!!.isShowing)
        TestSupport.awaitReloads()
        // The list reflects the delete only after its reload.
        assertEquals(listOf("chat"), rowTexts(list))
    }

    @Test
    fun deleteIsRefusedOnAnEmptyPageAndDeleteAllEmptiesTheHistory() {
        AppSettings.getInstance().setIsTermCheck(app, true)
        TestSupport.grantNotificationAccess()
        val empty = startMain()
        // On a page with no apps, entering delete mode is refused with the warning toast.
        empty.onOptionsItemSelected(RoboMenuItem(R.id.menu_delete))
        assertEquals(app.getString(R.string.STR_delete_warning), ShadowToast.getTextOfLatestToast())

        setUpUsedInstall()
        // Ten more apps, at 3,001 to 3,010, join the two from setUpUsedInstall in a fresh AtvMain.
        for (i in 1..10) TestSupport.record("com.app$i.app", "Sender", "text", "Room", 3_000L + i)
        val main = startMain()
        val list = page(main, 0)
        main.onOptionsItemSelected(RoboMenuItem(R.id.menu_delete_all))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.settle()
        assertTrue(repository.allHeaders.isEmpty())
        TestSupport.awaitReloads()
        assertEquals(0, list.adapter!!.itemCount)
        // After the reload the list is hidden and the no-data layer is shown.
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.VISIBLE, layer(list, R.id.ll_no_data).visibility)
    }

    @Test
    fun backLeavesSelectModeBeforeClosing() {
        setUpUsedInstall()
        val main = startMain()
        page(main, 0)
        main.onOptionsItemSelected(RoboMenuItem(R.id.menu_delete))
        // The first back only leaves select mode, so the action bar shows and the activity stays;
        // the second back finishes it.
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.supportActionBar!!.isShowing)
        assertTrue(!main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun rowOpensTheAppsChatsAndSearchOpensSearch() {
        setUpUsedInstall()
        val main = startMain()
        val row = page(main, 0).getChildAt(0)
        // A long press opens a dialog. The plain click then opens the chat rooms of the top row,
        // chat at 2,000.
        assertTrue(row.performLongClick())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        row.performClick()
        val chats = shadowOf(main).nextStartedActivity
        assertEquals(AtvChatRoomList::class.java.name, chats.component!!.className)
        assertEquals("com.chat.app", chats.getStringExtra("packageName"))
        main.onOptionsItemSelected(RoboMenuItem(R.id.menu_search))
        val search = shadowOf(main).nextStartedActivity
        assertEquals(AtvSearch::class.java.name, search.component!!.className)
        // The search screen receives "AtvMain" as simpleName.
        assertEquals("AtvMain", search.getStringExtra("simpleName"))
    }

    @Test
    fun groupMadeInAtvGroupBecomesAPage() {
        setUpUsedInstall()
        val main = startMain()
        main.findViewById<ImageButton>(R.id.ib_group_setting).performClick()
        // The group setting button starts AtvGroup for a result, and that intent builds the real
        // screen where Family is added.
        val forResult = shadowOf(main).nextStartedActivityForResult
        assertEquals(AtvGroup::class.java.name, forResult.intent.component!!.className)

        val groups = Robolectric.buildActivity(AtvGroup::class.java, forResult.intent).setup().get()
        groups.findViewById<android.view.View>(R.id.ll_new_item).performClick()
        groups.findViewById<EditText>(R.id.et_input_item).setText("Family")
        groups.findViewById<Button>(R.id.btn_save).performClick()
        // After RESULT_OK is delivered back, the pager's title at index 1, right after All, is
        // Family.
        shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, null)
        TestSupport.settle()
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        assertEquals("Family", pager.adapter!!.getPageTitle(1))
    }

    @Test
    fun firstRunShowsTermsAndTutorialsThenAppSelection() {
        val main = startMain()
        // Drains every activity started for a result, stopping at the first null; on a first run
        // the list holds both the tutorial and the terms dialog.
        val started = generateSequence { shadowOf(main).nextStartedActivityForResult }.toList()
        val tutorial = started.single { it.intent.component!!.className == AtvTutorial::class.java.name }
        // The tutorial is started with REQUEST_NOTI_ACCESS as its request code.
        assertEquals(AppConstants.REQUEST_NOTI_ACCESS, tutorial.requestCode)
        assertTrue(started.any { it.intent.component!!.className == AtvTermDialog::class.java.name })

        TestSupport.grantNotificationAccess()
        // Access is granted before the tutorial's result arrives, and AtvMain then asks for app
        // selection with isSelectApp set.
        shadowOf(main).receiveResult(tutorial.intent, Activity.RESULT_OK, null)
        val selectApps = shadowOf(main).nextStartedActivityForResult
        assertTrue(selectApps.intent.getBooleanExtra("isSelectApp", false))
        shadowOf(main).receiveResult(selectApps.intent, Activity.RESULT_OK, null)
        // Once that result is OK, AtvAppList is started plainly, not for a result.
        assertEquals(AtvAppList::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val tutorialLayer = layer(main.findViewById(R.id.recycler_view), R.id.rl_tutorial_layout)
        // With no notis stored, the tutorial layer shows instead of the no-data layer. The first
        // recorded noti brings in the chat row and hides the tutorial layer.
        TestSupport.waitFor { tutorialLayer.visibility == View.VISIBLE }
        assertEquals(View.GONE, layer(main.findViewById(R.id.recycler_view), R.id.ll_no_data).visibility)
        TestSupport.record("com.chat.app", "Alice", "hi", "Room", 2_000)
        assertEquals(listOf("chat"), rowTexts(page(main, 0)))
        assertEquals(View.GONE, tutorialLayer.visibility)
    }
}
