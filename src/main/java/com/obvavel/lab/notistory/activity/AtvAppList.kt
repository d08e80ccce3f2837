/*
 * Shows the device's launcher apps and lets the user pick a set of them, then saves the picked
 * package names through AppSettings. onCreate reads the saved set and a remote default list, then
 * startLoading runs loadInstalledApps on a worker thread. That thread builds AppItem rows, marks
 * each as selected (the remote defaults on first run, otherwise the saved set) and sorts selected
 * rows first. It then messages MyHandler, which updates the select-all button and attaches the
 * adapter on the main thread. After that, clicks and adapter toggles keep selectedList matching
 * each item's isSelected, and Save writes the package names out.
 */
package com.obvavel.lab.notistory.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.adapter.AppListAdapter
import com.obvavel.lab.notistory.database.model.AppItem
import com.obvavel.lab.notistory.util.AnalyticsManager
import com.obvavel.lab.notistory.util.AppLogger
import com.obvavel.lab.notistory.util.CommonUtil
import com.obvavel.lab.notistory.util.MessageUtil
import com.obvavel.lab.notistory.util.RemoteConfigManager
import com.obvavel.lab.notistory.util.AppSettings
import java.lang.ref.WeakReference

class AtvAppList : AppCompatActivity(), View.OnClickListener, AdapterView.OnItemClickListener, AppListAdapter.OnAppToggleListener {
    /**
     * Set to the launcher activity count minus one. It is used as the loop bound, the progress
     * maximum, and the total in the count text, and it is compared with selectedList.size.
     * Example: 10 launcher entries give 9; if this app's own entry is skipped and the other 9 are
     * selected, the sizes match and the button reads cancel-all.
     */
    private var lastIndex = 0
    /**
     * Decides what the select-all button does next: true means the next press clears every row,
     * false means it selects every row.
     */
    private var isAllSelect = false
    private var adapter: AppListAdapter? = null
    /**
     * Stops startLoading from launching a second worker while one is running; only the worker
     * thread sets and clears it.
     */
    private var loading = false

    //tag
    private val tag: String = AtvAppList::class.java.simpleName

    private val loadingWhat = 1

    /**
     * Every listed row in display order; the adapter and onItemClick both index into this list.
     */
    private var appList = ArrayList<AppItem>()
    /**
     * Holds the rows whose isSelected is true; every handler that flips isSelected adds or removes
     * the row here too.
     */
    private var selectedList = ArrayList<AppItem>()
    /**
     * Package names from remote config; consulted only on the first run.
     */
    private var defaultCheckedAppList = ArrayList<String>()
    /**
     * Package names saved by an earlier Save, consulted on later runs.
     */
    private var appStringList = HashSet<String>()
    private val myHandler = MyHandler(this)

    private val appSettings = AppSettings.getInstance()

    /**
     * Built as a field while the activity is created, so it posts to the main looper. This lets
     * the worker thread hand finished results to UI code.
     */
    @SuppressLint("HandlerLeak")
    inner class MyHandler(activity: AtvAppList) : Handler() {
        private val activityRef = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            if (msg.what == loadingWhat) {
                activityRef.get() ?: return
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                // The lastIndex > 0 guard stops a 0 == 0 match when there is one launcher entry
                // (or none) and nothing is selected.
                if (lastIndex > 0 && lastIndex == selectedList.size) {
                    isAllSelect = true
                    findViewById<Button>(R.id.btn_select_all).setText(getString(R.string.str_cancel_all))
                } else {
                    isAllSelect = false
                    findViewById<Button>(R.id.btn_select_all).setText(getString(R.string.str_select_all))
                }
                activityRef.get()?.setupAdapter()
            }
        }
    }

    private fun startLoading() {
        if (isLoading()) return
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        Thread { loadInstalledApps() }.start()
    }

    /**
     * Runs on the worker thread. It queries activities that answer ACTION_MAIN with
     * CATEGORY_LAUNCHER, sorted by their display label.
     */
    private fun loadInstalledApps() {
        setLoading(true)
        val launcherIntent = Intent(Intent.ACTION_MAIN, null)
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        val launcherActivities = packageManager.queryIntentActivities(launcherIntent, 0)
        launcherActivities.sortWith(ResolveInfo.DisplayNameComparator(packageManager))
        lastIndex = launcherActivities.size - 1
        findViewById<ProgressBar>(R.id.progress_bar).max = lastIndex
        try {
            for (j in 0..lastIndex) {
                // Leaves this app out of the list so it cannot be selected.
                if (packageName == launcherActivities[j].activityInfo.packageName) continue
                val appItem = AppItem()
                appItem.icon = launcherActivities[j].loadIcon(packageManager)
                appItem.appName = launcherActivities[j].loadLabel(packageManager).toString()
                appItem.packageName = launcherActivities[j].activityInfo.packageName
                AppLogger.infoWithTag(tag, launcherActivities[j].toString() + ".activityInfo.packageName")

                // On first run, only the remote defaults start checked; after that, only the saved
                // set does.
                if (appSettings.getIsFirst(applicationContext)) {
                    if (defaultCheckedAppList.contains(launcherActivities[j].activityInfo.packageName)) {
                        AppLogger.infoWithTag(
                            tag,
                            "defaultCheckedAppList : " + launcherActivities[j].toString() + ".activityInfo.packageName"
                        )
                        appItem.isSelected = true
                    }
                }else{
                    //기존 사용자의 경우 체크된 상태를 읽어옴
                    if (appStringList.contains(launcherActivities[j].activityInfo.packageName)) {
                        appItem.isSelected = true
                    }
                }
                // Records the row's index in the label-sorted launcher list, taken before the
                // selected-first reorder below.
                appItem.count = j
                appList.add(appItem)
                if (appItem.isSelected) selectedList.add(appItem)
                findViewById<ProgressBar>(R.id.progress_bar).incrementProgressBy(1)
            }
            // The sort is stable, and with compareBy on !isSelected, false sorts before true. So
            // selected rows move to the top and both groups keep their alphabetical order.
            if (appList.size > 1)
                appList.sortWith(compareBy { !it.isSelected })
            // Clears the first-run flag so the next launch restores the saved set instead of the
            // defaults.
            appSettings.setIsFirst(applicationContext, false)
            launcherActivities.clear()
            // Hands the results to MyHandler; the count text is posted separately through
            // runOnUiThread.
            myHandler.sendEmptyMessage(loadingWhat)

            runOnUiThread { updateAppCountText(this@AtvAppList) }

            setLoading(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the format string with the selected count and lastIndex, then renders the result as
     * HTML.
     */
    private fun updateAppCountText(activity: AtvAppList) {
        val tv_app_count = activity.findViewById<TextView>(R.id.tv_app_count)
        val info = activity.getString(R.string.STR_app_allow)
        val str = String.format(info, activity.selectedList.size, activity.lastIndex)
        tv_app_count.text = Html.fromHtml(str)
    }

    private fun setListeners() {
        findViewById<ListView>(R.id.lv_app_list).setOnItemClickListener(this)
        findViewById<Button>(R.id.btn_select_all).setOnClickListener(this)
        findViewById<Button>(R.id.btn_save).setOnClickListener(this)
    }

    private fun setupAdapter() {
        adapter = AppListAdapter(this, appList)
        findViewById<ListView>(R.id.lv_app_list).adapter = adapter
        adapter?.setOnAppToggleListener(this)
    }

    fun isLoading(): Boolean {
        return loading
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /**
     * Called by the adapter after it flips a row. The contains checks keep selectedList free of
     * duplicates and avoid removing a row that is absent.
     */
    override fun onToggle(appItem: AppItem) {
        if (appItem.isSelected && !selectedList.contains(appItem)) {
            selectedList.add(appItem)
        } else if (!appItem.isSelected && selectedList.contains(appItem)) {
            selectedList.remove(appItem)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Collects the selected package names into a set, so repeated names collapse. An empty
            // selection still saves the empty set, shows the canceled text, and keeps the screen
            // open; a non-empty save closes it.
            R.id.btn_save -> {
                var toastText = getString(R.string.STR_saved)
                val updatedStringList = HashSet<String>()
                if (!selectedList.isEmpty()) {
                    AnalyticsManager.getInstance().logEvent(applicationContext,"CountEvent","SelectCount", "StApp Cnt : " + selectedList.size)
                    for (i in 0 until selectedList.size) {
                        updatedStringList.add(selectedList[i].packageName!!)
                    }
                } else {
                    toastText = getString(R.string.STR_canceled)
                }
                appSettings.setAppList(this, updatedStringList)

                // 선택된 앱 저장 후 토스트메세지 표시
                MessageUtil.showShortToast(applicationContext, toastText)
                AnalyticsManager.getInstance().logEvent(applicationContext,"NotiEvent","Value", "StApp SaveClick")
                if (!updatedStringList.isEmpty()) finish()
            }
            // Every row goes the same way based on the current flag, and selectedList is updated
            // alongside. The flag and button label are then flipped and the list is redrawn.
            R.id.btn_select_all -> {
                for (item in appList) {
                    if (isAllSelect) {
                        if (item.isSelected) {
                            item.isSelected = false
                            if (selectedList.contains(item)) selectedList.remove(item)
                        }
                    } else {
                        if (!item.isSelected) {
                            item.isSelected = true
                            if (!selectedList.contains(item)) {
                                selectedList.add(item)
                            }
                        }
                    }
                }
                if (isAllSelect) {
                    AnalyticsManager.getInstance().logEvent(applicationContext,"NotiEvent","Value", "StApp AllFalse")
                    isAllSelect = false
                    findViewById<Button>(R.id.btn_select_all).setText(getString(R.string.str_select_all))
                } else {
                    AnalyticsManager.getInstance().logEvent(applicationContext,"NotiEvent","Value", "StApp AllTrue")
                    isAllSelect = true
                    findViewById<Button>(R.id.btn_select_all).setText(getString(R.string.str_cancel_all))
                }
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * The saved set and the remote defaults are read before startLoading, because the worker
     * thread reads both fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_app_list)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.top_btn_back)
        supportActionBar?.title = getString(R.string.action_select_app)

        isAllSelect = false
        //read pre-selected app list
        appStringList = appSettings.getAppList(this)
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        progressBar.visibility = View.VISIBLE
        progressBar.progress = 0
        //checkPlayServices
        CommonUtil.showPlayServicesError(applicationContext, this)
        defaultCheckedAppList.addAll(RemoteConfigManager.getInstance(this).getStringList("DEFAULT_CHECKED_APP"))

        startLoading()

        // Shows the divider line only when the list can still scroll upward, meaning it is not at
        // the top. The visibility checks skip redundant writes.
        findViewById<ListView>(R.id.lv_app_list).setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(
                view: AbsListView?,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {

                val lv = findViewById<ListView>(R.id.lv_app_list)

                if (!lv.canScrollVertically(-1)) {
                    if (findViewById<View>(R.id.app_list_line).visibility == View.VISIBLE)
                        findViewById<View>(R.id.app_list_line).visibility = View.GONE
                } else {
                    if (findViewById<View>(R.id.app_list_line).visibility == View.GONE)
                        findViewById<View>(R.id.app_list_line).visibility = View.VISIBLE
                }
            }
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
        })
        setListeners()
    }

    /**
     * Dropping pending messages keeps MyHandler from attaching an adapter after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        adapter?.clear()
        myHandler.removeCallbacksAndMessages(null)
    }

    /**
     * position is used directly as an index into appList, which is the list the adapter was built
     * from. Deselecting a row resets isAllSelect and the button label; selecting a row leaves them
     * unchanged, even if every row is now selected.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val appItem = appList[position]
        if (appItem.isSelected) {
            appItem.isSelected = false
            selectedList.remove(appItem)
            isAllSelect = false
            findViewById<Button>(R.id.btn_select_all).setText(getString(R.string.str_select_all))
        } else {
            appItem.isSelected = true
            selectedList.add(appItem)
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * The toolbar's up arrow closes the screen without saving.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
