/*
 * Builds one AppItem per package in the AppSettings app list, takes its name and icon from
 * AppIconUtil, and marks it selected when the repository already lists it in this group. The list
 * is sorted by app name and handed to AppListAdapter, which flips isSelected on the items in
 * place. save then writes back exactly the items that are checked at that moment. Going back with
 * Home closes the screen with no result and changes nothing.
 */
package com.obvavel.lab.notistory.activity

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.adapter.AppListAdapter
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.database.model.AppItem
import com.obvavel.lab.notistory.database.model.GroupAppItem
import com.obvavel.lab.notistory.util.AppIconUtil
import com.obvavel.lab.notistory.util.AppSettings

/**
 * The apps of one group (extra groupName), chosen among the apps whose notifications are kept.
 * Save replaces the group's apps and closes with RESULT_OK.
 */
class AtvGroupAppList : AppCompatActivity(), AppListAdapter.OnAppToggleListener {
    private var groupName: String? = null
    /**
     * Shared with the adapter, so its isSelected flags are the only record of the user's choices.
     */
    private val apps = ArrayList<AppItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_group_app_list)
        groupName = intent.getStringExtra("groupName")

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.top_btn_back)
        supportActionBar?.title = groupName

        val repository = NotificationRepository.getOrCreateInstance(this)
        // Membership is tested per package with contains on this list.
        val inGroup = repository.getGroupAppPackages(groupName)
        for (packageName in AppSettings.getInstance().getAppList(this)) {
            val app = AppItem()
            app.packageName = packageName
            app.appName = AppIconUtil.getAppName(this, packageName)
            app.icon = AppIconUtil.getAppIcon(this, packageName)
            app.isSelected = inGroup.contains(packageName)
            apps.add(app)
        }
        apps.sortBy { it.appName }

        val adapter = AppListAdapter(this, apps)
        adapter.setOnAppToggleListener(this)
        findViewById<ListView>(R.id.lv_app_list).adapter = adapter
        findViewById<Button>(R.id.btn_save).setOnClickListener { save() }
    }

    // The adapter has already flipped the item; save reads the items as they are.
    override fun onToggle(item: AppItem) {}

    private fun save() {
        val repository = NotificationRepository.getOrCreateInstance(this)
        // Clearing first makes save a full replacement. Unchecked apps disappear because only
        // checked ones are written again.
        repository.deleteGroupApps(groupName)
        apps.filter { it.isSelected }.forEach { repository.saveGroupApp(GroupAppItem(groupName, it.packageName)) }
        // RESULT_OK tells the caller that the group's apps may have changed.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
