/*
 * Builds one NotiListFragment per stored group, each given only the group name, and hands the
 * groups and pages together to GroupPagerAdapter. Select mode is a flag plus the visibility of the
 * select-all and delete bars. Every select action works on whichever page is showing at that
 * moment, and onResult recomputes the count label and the select-all box from that page. Startup
 * may open the tutorial when notification access is missing. After access is granted with no apps
 * chosen, it opens the app-selection step, and on success AtvAppList. Returning from AtvGroup
 * rebuilds every page.
 */
package com.obvavel.lab.notistory.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import androidx.viewpager.widget.ViewPager
import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.adapter.GroupPagerAdapter
import com.obvavel.lab.notistory.constant.AppConstants
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.database.model.GroupItem
import com.obvavel.lab.notistory.fragment.NotiListFragment
import com.obvavel.lab.notistory.listener.ResultCallback
import com.obvavel.lab.notistory.util.AppIconUtil
import com.obvavel.lab.notistory.util.AppSettings
import com.obvavel.lab.notistory.util.MessageUtil

/**
 * The main screen: one page of app headers per group, the first for all apps, with a select mode
 * that deletes the chosen apps' history.
 */
class AtvMain : UniversalActivity(), ResultCallback {
    /**
     * Request code for the app-selection step of the tutorial; it is only compared in
     * onActivityResult.
     */
    private val requestSelectApp = 2002

    private lateinit var viewPager: ViewPager
    private lateinit var pagerAdapter: GroupPagerAdapter
    private var selectMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        viewPager = findViewById(R.id.view_pager)
        val groups = NotificationRepository.getOrCreateInstance(this).allGroups
        // Groups and pages come from the same list, so page index i belongs to group i.
        pagerAdapter = GroupPagerAdapter(supportFragmentManager, groups, makePages(groups))
        viewPager.adapter = pagerAdapter

        findViewById<ImageButton>(R.id.ib_group_setting).setOnClickListener {
            startActivityForResult(Intent(this, AtvGroup::class.java), AtvGroup.REQUEST_CODE)
        }
        // Changing isChecked in code does not fire the checkbox's click listener, so the row flips
        // the box and calls selectAll itself.
        findViewById<View>(R.id.rl_select_all).setOnClickListener {
            val checkBox = findViewById<CheckBox>(R.id.cb_select_all)
            checkBox.isChecked = !checkBox.isChecked
            selectAll(checkBox.isChecked)
        }
        // A click on the box itself has already toggled it, so the new state is read directly.
        findViewById<CheckBox>(R.id.cb_select_all).setOnClickListener { selectAll((it as CheckBox).isChecked) }
        findViewById<Button>(R.id.btn_cancel).setOnClickListener { setSelectMode(false) }
        findViewById<Button>(R.id.btn_delete).setOnClickListener { deleteSelected() }
        // Back leaves select mode first; otherwise it closes the screen.
        setOnBackPressed {
            // The lambda returns the select mode as it was before the press: true when this press
            // was used to leave select mode.
            val leaving = selectMode
            if (leaving) setSelectMode(false)
            leaving
        }

        // Both checks run on every onCreate. The tutorial's outcome is handled under
        // REQUEST_NOTI_ACCESS in onActivityResult.
        if (!hasNotificationAccess()) {
            startActivityForResult(Intent(this, AtvTutorial::class.java), AppConstants.REQUEST_NOTI_ACCESS)
        }
        if (!AppSettings.getInstance().getIsTermCheck(this)) {
            startActivity(Intent(this, AtvTermDialog::class.java))
        }
    }

    private fun makePages(groups: ArrayList<GroupItem>): ArrayList<NotiListFragment> {
        val pages = ArrayList<NotiListFragment>()
        for (group in groups) {
            val fragment = NotiListFragment()
            fragment.arguments = Bundle().apply { putString("groupName", group.name) }
            pages.add(fragment)
        }
        return pages
    }

    /**
     * Switching pages between selecting and deleting changes which page's selection is used.
     */
    private fun currentPage(): NotiListFragment = pagerAdapter.getItem(viewPager.currentItem)

    /**
     * Access counts as granted when this package is among the enabled notification listener
     * packages.
     */
    private fun hasNotificationAccess(): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName)

    private fun setSelectMode(on: Boolean) {
        selectMode = on
        val visibility = if (on) View.VISIBLE else View.GONE
        findViewById<View>(R.id.rl_select_all).visibility = visibility
        findViewById<View>(R.id.rl_delete_button).visibility = visibility
        // The select-all box is cleared both when entering and when leaving select mode.
        findViewById<CheckBox>(R.id.cb_select_all).isChecked = false
        if (on) supportActionBar?.hide() else supportActionBar?.show()
        currentPage().onToggle(on)
        // Refreshes the count and the select-all box after the page has switched modes; onResult
        // ignores both arguments.
        onResult(false, null)
    }

    private fun selectAll(checked: Boolean) {
        currentPage().adapter.allChecked = checked
        onResult(checked, null)
    }

    private fun deleteSelected() {
        val repository = NotificationRepository.getOrCreateInstance(this)
        val images = imagesDir()
        // The loop runs over a copy, so changes to the adapter's selection during deletion cannot
        // disturb it.
        for (packageName in ArrayList(currentPage().adapter.selectedPackages)) {
            repository.deleteNotisForPackage(packageName)
            // Also removes that package's saved images from the private images directory.
            AppIconUtil.deleteImages(this, images, packageName)
        }
        // Leaving select mode resets the bars, the checkbox and the count.
        setSelectMode(false)
    }

    /**
     * getDir creates the directory when it does not exist yet.
     */
    private fun imagesDir() = getDir("images", Context.MODE_PRIVATE)

    override fun onResult(isYes: Boolean, obj: Any?) {
        val page = currentPage()
        findViewById<TextView>(R.id.tv_select_count).text = String.format(getString(R.string.STR_select_count), page.selectedCount)
        // Checked only when the page has headers and all of them are selected. With 3 headers and
        // 3 selected it is checked; with 0 headers it stays unchecked even though 0 equals 0.
        findViewById<CheckBox>(R.id.cb_select_all).isChecked = page.headerCount > 0 && page.selectedCount == page.headerCount
    }

    override fun onCancel() {}

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_search -> {
                val intent = Intent(this, AtvSearch::class.java)
                intent.putExtra("simpleName", AtvMain::class.java.simpleName)
                startActivity(intent)
            }
            R.id.menu_delete -> {
                // A page with no headers shows a warning instead of entering select mode.
                if (currentPage().headerCount == 0) {
                    MessageUtil.showShortToast(this, getString(R.string.STR_delete_warning))
                } else {
                    setSelectMode(true)
                }
            }
            R.id.menu_delete_all -> AlertDialog.Builder(this)
                .setTitle(getString(R.string.STR_keyword_menu2))
                .setMessage(getString(R.string.STR_delete_all))
                .setPositiveButton(getString(R.string.STR_btn_confirm)) { dialog, _ ->
                    NotificationRepository.getOrCreateInstance(this).deleteAllNotis()
                    // listFiles returns null when the directory cannot be listed, and then nothing
                    // is removed. Otherwise each entry is deleted recursively, but the images
                    // directory itself is kept.
                    imagesDir().listFiles()?.forEach { it.deleteRecursively() }
                    dialog.dismiss()
                }
                .setNegativeButton(getString(R.string.STR_btn_cancel)) { dialog, _ -> dialog.dismiss() }
                .show()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            AtvGroup.REQUEST_CODE -> {
                val groups = NotificationRepository.getOrCreateInstance(this).allGroups
                // Pages are rebuilt for any result code from AtvGroup, cancel included.
                pagerAdapter.update(groups, makePages(groups))
                pagerAdapter.notifyDataSetChanged()
            }
            AppConstants.REQUEST_NOTI_ACCESS -> {
                // Runs only after the tutorial returns with access granted and the kept-app list
                // still empty.
                if (hasNotificationAccess() && AppSettings.getInstance().getAppList(this).isEmpty()) {
                    val intent = Intent(this, AtvTutorial::class.java).putExtra("isSelectApp", true)
                    startActivityForResult(intent, requestSelectApp)
                }
            }
            requestSelectApp -> if (resultCode == Activity.RESULT_OK) {
                startActivity(Intent(this, AtvAppList::class.java))
            }
        }
    }
}
