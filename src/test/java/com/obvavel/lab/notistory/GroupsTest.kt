/*
 * Exercises group management: creating, renaming, reordering and deleting groups in AtvGroup,
 * choosing a group's apps in AtvGroupAppList, and picking monitored apps in AtvAppList. Tests
 * drive these screens through their views and through ItemTouchCallback, then read back
 * NotificationRepository and AppSettings. In the stored group lists checked here, All comes first
 * at order 0. Each refusal shows as a toast, read with ShadowToast after the action, and
 * installLauncherApp registers fake launchable packages for AtvAppList to show.
 */
package com.obvavel.lab.notistory

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.obvavel.lab.notistory.activity.AtvAppList
import com.obvavel.lab.notistory.activity.AtvGroup
import com.obvavel.lab.notistory.activity.AtvGroupAppList
import com.obvavel.lab.notistory.activity.AtvMain
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.database.model.GroupAppItem
import com.obvavel.lab.notistory.database.model.GroupItem
import com.obvavel.lab.notistory.helper.ItemTouchCallback
import com.obvavel.lab.notistory.util.AppSettings
import com.obvavel.lab.notistory.util.RemoteConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GroupsTest : AppTestCase() {
    private val app = RuntimeEnvironment.getApplication()
    private val repository get() = NotificationRepository.getOrCreateInstance(app)

    private fun startGroups(): AtvGroup = Robolectric.buildActivity(AtvGroup::class.java).setup().get()

    /**
     * Opens the new-item row, types the name, saves and settles. A refusal shows as a toast rather
     * than failing here.
     */
    private fun add(groups: AtvGroup, name: String) {
        groups.findViewById<android.view.View>(R.id.ll_new_item).performClick()
        groups.findViewById<EditText>(R.id.et_input_item).setText(name)
        groups.findViewById<Button>(R.id.btn_save).performClick()
        TestSupport.settle()
    }

    /**
     * Pairs each stored group's name with its order, in the repository's list order.
     */
    private fun stored() = repository.allGroups.map { it.name to it.order }

    private fun holder(groups: AtvGroup, position: Int): RecyclerView.ViewHolder {
        val list = groups.findViewById<RecyclerView>(R.id.recycler_view)
        TestSupport.settle()
        // The holder must be laid out: the !! fails for a position scrolled off screen.
        return list.findViewHolderForAdapterPosition(position)!!
    }

    @Test
    fun groupsAreAddedRenamedReorderedAndDeleted() {
        val groups = startGroups()
        add(groups, "Work")
        add(groups, "Family")
        add(groups, "Games")
        // Added groups take the next order after All at 0: Work 1, Family 2, Games 3.
        assertEquals(listOf("All" to 0, "Work" to 1, "Family" to 2, "Games" to 3), stored())

        // rename inline: the group's app rows follow the new name
        repository.saveGroupApp(GroupAppItem("Family", "com.chat.app"))
        // Family, at position 2, has an app row saved before the rename, and renaming it to Home
        // must carry that row over.
        holder(groups, 2).itemView.findViewById<ImageButton>(R.id.ib_btn_edit).performClick()
        val row = holder(groups, 2).itemView
        row.findViewById<EditText>(R.id.et_input_group).setText("Home")
        row.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals(listOf("com.chat.app"), repository.getGroupAppPackages("Home"))

        // drag Games above Home, then save
        val list = groups.findViewById<RecyclerView>(R.id.recycler_view)
        // The callback is built directly on the list's adapter, so moves and swipes can be driven
        // without touch gestures.
        val touch = ItemTouchCallback(list.adapter as ItemTouchCallback.ItemMoveListener)
        // Moving position 3 onto 2 puts Games above Home. The orders are stored only when the save
        // text is tapped: Games 2, Home 3.
        touch.onMove(list, holder(groups, 3), holder(groups, 2))
        groups.findViewById<TextView>(R.id.tv_btn_save).performClick()
        assertEquals(app.getString(R.string.STR_saved), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("All" to 0, "Work" to 1, "Games" to 2, "Home" to 3), stored())

        // swipe Work away and confirm: the orders close up
        touch.onSwiped(holder(groups, 1), ItemTouchHelper.LEFT)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Swiping Work (order 1) left asks for confirmation; once confirmed, the remaining orders
        // close up to 1 and 2.
        TestSupport.settle()
        assertEquals(listOf("All" to 0, "Games" to 1, "Home" to 2), stored())

        // after the rename, the old name is free and the new one taken
        add(groups, "HOME")
        // "HOME" is refused as a duplicate of "Home", so names compare without case. "Family" is
        // accepted again because the rename freed it, and it goes last.
        assertEquals(app.getString(R.string.STR_group_add_already_toast), ShadowToast.getTextOfLatestToast())
        add(groups, "Family")
        assertEquals(listOf("All", "Games", "Home", "Family"), repository.allGroups.map { it.name })
    }

    @Test
    fun renameLeavesNoRowUnfocusableAndTheAllRowOutOfRenameMode() {
        val groups = startGroups()
        // Seven groups plus All give rows 0 to 7.
        for (i in 1..7) add(groups, "G$i")
        groups.findViewById<View>(R.id.btn_save_cancel).performClick()
        fun edit(position: Int) = holder(groups, position).itemView.findViewById<ImageButton>(R.id.ib_btn_edit).performClick()
        fun field(position: Int) = holder(groups, position).itemView.findViewById<EditText>(R.id.et_input_group)

        // renamed by the keyboard's done key, the row takes input on its next rename
        edit(1)
        field(1).setText("Office")
        // Renaming through the keyboard's done key, not the save button, must also store the name.
        // The field must then take focus on the next edit.
        field(1).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Office", repository.allGroups[1].name)
        edit(1)
        assertTrue(field(1).isFocused)

        // a row left in rename mode and scrolled away does not bring its input to the all row
        val list = groups.findViewById<RecyclerView>(R.id.recycler_view)
        // Row 7 is put into rename mode, then the list scrolls up in 60 steps of 20 pixels,
        // settling after each, until row 0 is back. Row 0's input field must still be gone.
        list.scrollToPosition(7)
        edit(7)
        repeat(60) { list.scrollBy(0, -20); TestSupport.settle(10) }
        assertEquals(View.GONE, field(0).visibility)
    }

    @Test
    fun refusalsShowTheirToasts() {
        val groups = startGroups()
        // An empty name is refused with the no-data toast.
        add(groups, "")
        assertEquals(app.getString(R.string.STR_keyword_no_data), ShadowToast.getTextOfLatestToast())
        add(groups, "Work")
        // "WORK" matches "Work" ignoring case, so only All and Work are stored.
        add(groups, "WORK")
        assertEquals(app.getString(R.string.STR_group_add_already_toast), ShadowToast.getTextOfLatestToast())
        assertEquals(2, repository.allGroups.size)

        val input = groups.findViewById<EditText>(R.id.et_input_item)
        // The input keeps only the first 16 characters of a 22-character entry.
        input.setText("abcdefghijklmnopqrstu!")
        assertEquals("abcdefghijklmnop", input.text.toString())

        // Nine more make 11 groups counting All. At that count, opening the new-item row is
        // refused with the max toast.
        for (i in 1..9) add(groups, "G$i")
        assertEquals(11, repository.allGroups.size)
        groups.findViewById<android.view.View>(R.id.ll_new_item).performClick()
        assertEquals(app.getString(R.string.STR_group_add_max_toast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun groupNamedAsRemoteConfigsDebugKeyTurnsDebugOn() {
        // Reads the debug key from RemoteConfigManager rather than fixing it, so the test follows
        // whatever value that returns.
        val debugKey = RemoteConfigManager.getInstance(app).getString(RemoteConfigManager.DEBUG_KEY)
        val groups = startGroups()
        add(groups, "Other")
        assertFalse(AppSettings.getInstance().isDebugEnable(app))
        // Naming a group with that key stores it as an ordinary group and also turns debug on,
        // while a name like "Other" does not.
        add(groups, debugKey)
        assertEquals(debugKey, repository.allGroups.last().name)
        assertTrue(AppSettings.getInstance().isDebugEnable(app))
    }

    @Test
    fun groupAppsSavedInAtvGroupAppListMakeTheGroupsPage() {
        // Three apps are monitored, and Work already holds the mail app.
        AppSettings.getInstance().setAppList(app, setOf("com.chat.app", "com.mail.app", "com.game.app"))
        repository.saveGroup(GroupItem().apply { name = "Work"; order = 1 })
        repository.saveGroupApp(GroupAppItem("Work", "com.mail.app"))
        val groups = startGroups()
        holder(groups, 1).itemView.performClick()
        // Tapping the Work row starts the group's app list for a result, passing the group name.
        val open = shadowOf(groups).nextStartedActivityForResult
        assertEquals("Work", open.intent.getStringExtra("groupName"))

        val appList = Robolectric.buildActivity(AtvGroupAppList::class.java, open.intent).setup().get()
        val rows = appList.findViewById<ListView>(R.id.lv_app_list)
        TestSupport.settle()
        // Finds the row whose name text is the chat package; single fails if no row or several
        // rows match.
        val chatRow = (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tv_app_name).text == "com.chat.app" }
        chatRow.findViewById<ImageView>(R.id.iv_app_check).performClick()
        appList.findViewById<Button>(R.id.btn_save).performClick()
        // Saving returns RESULT_OK and adds chat alongside the mail app already in Work.
        assertEquals(Activity.RESULT_OK, shadowOf(appList).resultCode)
        assertEquals(setOf("com.chat.app", "com.mail.app"), repository.getGroupAppPackages("Work").toSet())

        TestSupport.record("com.chat.app", "Alice", "hi", "Room", 1_000)
        TestSupport.record("com.game.app", "Quest", "done", "Game", 2_000)
        TestSupport.record("com.mail.app", "Invoice", "due", "Inbox", 3_000)
        // The Work group's headers cover only its two apps, mail (3,000) then chat (1,000) by
        // date; the game's noti is left out.
        assertEquals(listOf("com.mail.app", "com.chat.app"), repository.getGroup("Work").headers.sortedByDescending { it.date }.map { it.packageName })
    }

    private fun installLauncherApp(packageName: String) {
        // Registers, in the shadow package manager, an activity answering MAIN with LAUNCHER for
        // the package.
        val component = ComponentName(packageName, "$packageName.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun appListPreselectsDefaultsThenSavesTheChoice() {
        // Three launchable apps, with no app list saved beforehand.
        listOf("com.kakao.talk", "com.mail.app", "com.game.app").forEach { installLauncherApp(it) }
        val atv = Robolectric.buildActivity(AtvAppList::class.java).setup().get()
        val list = atv.findViewById<ListView>(R.id.lv_app_list)
        TestSupport.waitFor { list.adapter != null }
        TestSupport.settle()
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_app_name).text.toString() }
        assertEquals(3, names.size)
        // com.kakao.talk is the first item in the adapter.
        assertEquals("com.kakao.talk", (list.adapter.getItem(0) as com.obvavel.lab.notistory.database.model.AppItem).packageName)

        // Taps the mail row. The saved set then holds kakao and mail, so kakao came preselected
        // and the tap added mail.
        list.performItemClick(list.getChildAt(names.indexOfFirst { it.contains("mail") }), names.indexOfFirst { it.contains("mail") }, 0)
        atv.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals(setOf("com.kakao.talk", "com.mail.app"), AppSettings.getInstance().getAppList(app))
        assertTrue(atv.isFinishing)
        // Runs whatever is still queued on the main looper after the finish.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun emptyAppSelectionIsStoredAndTheScreenStays() {
        // Past the first run, with only the mail app chosen.
        AppSettings.getInstance().setIsFirst(app, false)
        AppSettings.getInstance().setAppList(app, setOf("com.mail.app"))
        installLauncherApp("com.mail.app")
        val atv = Robolectric.buildActivity(AtvAppList::class.java).setup().get()
        val list = atv.findViewById<ListView>(R.id.lv_app_list)
        TestSupport.waitFor { list.adapter != null }
        TestSupport.settle()
        // Tapping the only row unchecks mail, leaving nothing selected.
        list.performItemClick(list.getChildAt(0), 0, 0)
        atv.findViewById<Button>(R.id.btn_save).performClick()
        // Saving an empty selection shows the canceled toast, yet still stores the empty set and
        // keeps the screen open.
        assertEquals(app.getString(R.string.STR_canceled), ShadowToast.getTextOfLatestToast())
        assertTrue(AppSettings.getInstance().getAppList(app).isEmpty())
        assertTrue(!atv.isFinishing)
    }
}
