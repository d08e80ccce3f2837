/*
 * Shows the captured chats of one app as a paged list grouped by date, with a delete mode for
 * picking rows and an option that wipes all of that app's data. The package name taken from the
 * launching intent keys every repository query. loadData fetches a page from startOffset off the
 * main thread, and onChatListLoaded merges it into chatRoomList, rebuilds the date headers and
 * moves startOffset forward. Swipe refresh and database change callbacks reset startOffset to zero
 * and reload, while the adapter's load-more callback appends the next page. setMode switches the
 * action bar, selection bar, formal-message button and adapter between normal and delete mode
 * together.
 */
package com.obvavel.lab.notistory.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.adapter.ChatListAdapter
import com.obvavel.lab.notistory.database.DBHelper
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.database.model.ChatItem
import com.obvavel.lab.notistory.listener.IndexedCallback
import com.obvavel.lab.notistory.listener.ResultCallback
import com.obvavel.lab.notistory.util.AnalyticsManager
import com.obvavel.lab.notistory.util.AppIconUtil
import com.obvavel.lab.notistory.util.AppLogger
import com.obvavel.lab.notistory.util.DateFormatter
import com.obvavel.lab.notistory.util.MessageUtil
import com.obvavel.lab.notistory.util.RemoteConfigManager

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.atv_chat_list.*

import java.io.File

/**
 * The activity hands itself to the adapter as checkbox listener and to DBHelper as change listener
 * in setListener, so the selection callback onResult and the reload callback onItem both run here.
 */
class AtvChatRoomList : AppCompatActivity(), View.OnClickListener, IndexedCallback, ResultCallback {
    private val tag = AtvChatRoomList::class.java.simpleName

    /**
     * The only two values setMode acts on, so any other value changes no views beyond the recycler
     * visibility check.
     */
    private val normalMode = 0
    private val deleteMode = 1

    private var packageName: String? = null
    private var appName: String? = null
    /**
     * Number of rows already in chatRoomList, used as the query offset for the next page. Zero
     * means a first-page load, which replaces the list instead of appending to it.
     */
    private var startOffset: Long = 0

    private var chatRoomList = ArrayList<ChatItem>()
    /**
     * Built at field initialisation, before onCreate wires it to the recycler view, and given
     * chatRoomList again on every successful load.
     */
    private var chatRoomAdapter = ChatListAdapter(this)
    private val remoteConfig: RemoteConfigManager by lazy { RemoteConfigManager.getInstance(this) }

    /**
     * The ad slot is shown only when the formal-message button is hidden because the count for
     * this package with a null chat is zero. In every other case, including delete mode, the ad is
     * hidden.
     */
    private fun updateFormalMessageVisibility(forceHide: Boolean) {
        val hasNoti = NotificationRepository.getInstance().countNotisForChat(packageName, null) > 0
        when {
            forceHide -> btn_formal_message.visibility = GONE
            !hasNoti -> {
                btn_formal_message.visibility = GONE
                // Only when Remote Config allows ads, as onCreate decides.
                ad_view.visibility = if (remoteConfig.getBoolean("isGoogleAdMob")) VISIBLE else GONE
                return
            }
            else -> btn_formal_message.visibility = VISIBLE
        }
        // Reached after the button is shown or force-hidden, so the ad and the button never appear
        // together.
        ad_view.visibility = GONE
    }

    /**
     * The action bar's visibility also works as the mode flag, because onBackPressed treats a
     * hidden bar as delete mode.
     */
    private fun setActionBarVisibility(visible: Boolean) {
        if (visible) {
            supportActionBar?.show()
        } else {
            supportActionBar?.hide()
        }
    }

    @SuppressLint("CheckResult")
    private fun loadData(onLoaded: () -> Unit = {}) {
        // The no-data view is cleared up front, and onChatListLoaded shows it again only if the
        // first page comes back empty.
        ll_no_data.visibility = GONE
        pb_load_more.visibility = VISIBLE
        // Queries run one after another on a single thread, so an older result never lands after
        // a newer one. The result comes back on the main thread, because onChatListLoaded changes
        // views. The offset the load started from goes with its result, and onLoaded runs after it.
        val from = startOffset
        Single.fromCallable { queryChatList(from) }
                .subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onChatListLoaded(it, from); onLoaded() }) { onLoadError(it) }
    }

    private fun onChatListLoaded(chatList: ArrayList<ChatItem>?, from: Long) {
        pb_load_more.visibility = GONE
        chatRoomAdapter.hideLoading()
        when {
            // An empty further page keeps the rows already shown. An empty first page clears
            // them, and the no-data view appears.
            chatList == null || chatList.isEmpty() -> if (from == 0L) {
                chatRoomList.clear()
                chatRoomAdapter.notifyDataSetChanged()
                swipe_refresh_layout.visibility = GONE
                ll_no_data.visibility = VISIBLE
            }
            else -> {
                // Worked case: a first page of 20 rows gives startOffset 20, and a following page
                // of 20 queried from 20 brings it to 40.
                if (from == 0L) chatRoomList.clear()
                chatRoomList.addAll(chatList)
                chatRoomAdapter.setItems(chatRoomList)
                // Headers are recomputed over the whole merged list, since a new page can continue
                // the last shown date.
                chatRoomAdapter.setHeaderDates(makeHeaderDate(chatRoomList))
                startOffset = chatRoomList.size.toLong()
                // The adapter's loading flag is cleared only on a non-empty result.
                chatRoomAdapter.setLoading(false)
                chatRoomAdapter.notifyDataSetChanged()
                swipe_refresh_layout.isRefreshing = false
                swipe_refresh_layout.visibility = VISIBLE
            }
        }
    }

    private fun onLoadError(error: Throwable) {
        error.printStackTrace()
    }

    private fun queryChatList(from: Long): ArrayList<ChatItem> {
        return NotificationRepository.getInstance().getChats(packageName, from)
    }

    // Maps each list position where the displayed date changes to that date
    private fun makeHeaderDate(chatRoomList: ArrayList<ChatItem>?): HashMap<Int, String> {
        val headerMap = HashMap<Int, String>()
        if (chatRoomList == null || chatRoomList.isEmpty()) return headerMap

        var key = 0
        // Position 0 always gets a header. For labels [Today, Today, Yesterday] the map becomes
        // {0: Today, 2: Yesterday}.
        headerMap[key] = DateFormatter.getDayLabel(chatRoomList[0].date, this)
        val len = chatRoomList.size - 1
        for (i in 0 until len) {
            key = i + 1
            val time1 = DateFormatter.getDayLabel(chatRoomList[i].date, this)
            val time2 = DateFormatter.getDayLabel(chatRoomList[key].date, this)
            // A null label on either side adds no header, so that row joins the previous group.
            if (time2 != null && time1 != null && time1 != time2) headerMap[key] = time2
        }
        return headerMap
    }

    /**
     * The database rows are removed on the calling thread, while image files are deleted on a
     * separate thread so the dialog can close without waiting for file I/O.
     */
    private fun deleteAllChats(activity: AtvChatRoomList, di: DialogInterface, i: Int) {
        // All of the app's chats and notifications go, not only the rows loaded so far.
        NotificationRepository.getInstance().deleteNotisForPackage(activity.packageName)
        Thread { deleteAllImages(activity) }.start()
        di.dismiss()
    }

    /**
     * Logs the bulk-delete analytics event, then removes this package's images from the
     * app-private "images" directory.
     */
    private fun deleteAllImages(activity: AtvChatRoomList) {
        AnalyticsManager.getInstance().logEvent(
                activity.applicationContext, "NotiEvent", "Value", "Sub DelAll")
        AppIconUtil.deleteImages(activity, File(activity.getDir("images", Context.MODE_PRIVATE).absolutePath), activity.packageName)
    }

    private fun dismissDialog(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    /**
     * Select-all is checked only when every loaded row is selected. For example, 3 of 5 selected
     * leaves it unchecked and shows a count of 3.
     */
    override fun onResult(checked: Boolean, data: Any?) {
        val cbSelectAll = findViewById<CheckBox>(R.id.cb_select_all)
        if (cbSelectAll != null) {
            val selected = chatRoomAdapter.getSelectedItems().size
            cbSelectAll.isChecked = selected == chatRoomList.size
        }

        val tvSelectCount = findViewById<TextView>(R.id.tv_select_count)
        if (tvSelectCount != null) {
            tvSelectCount.text = String.format(getString(R.string.STR_select_count), chatRoomAdapter.getSelectedItems().size)
        }
    }

    /**
     * Without a package name there is nothing to query, so refresh does nothing and the spinner
     * state is left to refreshDelayed.
     */
    private fun refreshList() {
        if (packageName == null) return
        startOffset = 0
        // The list is judged once the fresh load has come back.
        loadData {
            if (chatRoomList.isEmpty()) {
                MessageUtil.showShortToast(this, getString(R.string.STR_list_no_data))
                swipe_refresh_layout.visibility = GONE
                ll_no_data.visibility = VISIBLE
            } else {
                setMode(normalMode)
                chatRoomAdapter.notifyDataSetChanged()
                showIfListNotEmpty(swipe_refresh_layout)
            }
        }
    }

    private fun setAdmob() {
        val adRequest = AdRequest.Builder().build()
        ad_view.loadAd(adRequest)
        ad_view.adListener = object : AdListener() {
            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                AppLogger.infoWithTag(tag,"onAdClicked")
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                AppLogger.infoWithTag(tag,"onAdClosed")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // Code to be executed when an ad request fails.
                AppLogger.infoWithTag(tag,"onAdFailedToLoad : $errorCode")
            }

            override fun onAdImpression() {
                // Code to be executed when an impression is recorded
                // for an ad.
                AppLogger.infoWithTag(tag,"onAdImpression")
            }

            override fun onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                AppLogger.infoWithTag(tag,"onAdLeftApplication")
            }

            override fun onAdLoaded() {

                AppLogger.infoWithTag(tag,"onAdLoaded")
            }

            override fun onAdOpened() {
                AppLogger.infoWithTag(tag,"onAdOpened")
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private fun setListener() {
        rl_select_all.setOnClickListener(this)
        cb_select_all.setOnClickListener(this)
        btn_cancel.setOnClickListener(this)
        btn_delete.setOnClickListener(this)
        btn_formal_message.setOnClickListener(this)

        // The reload starts 2.5 seconds after the pull.
        swipe_refresh_layout.setOnRefreshListener {
            val handler = Handler()
            handler.postDelayed({ refreshDelayed() }, 2500)
        }
        chatRoomAdapter.setCheckboxClickListener(this)
        chatRoomAdapter.setOnLoadMoreListener {
            // Paging is deferred by 200 ms and keeps the current startOffset, so the new page is
            // appended.
            Handler().postDelayed({ loadMore() }, 200)
        }
        // This registration is undone in onDestroy. The two calls must stay paired, or DBHelper
        // keeps a reference to a destroyed activity.
        DBHelper.getInstance(this).addChangeListener(ChatItem::class.java, this)

        recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The divider under the toolbar is hidden at the very top of the list and shown
                // once it scrolls. Checking visibility first avoids setting the same value on
                // every scroll event.
                if (!recyclerView.canScrollVertically(-1)) {
                    // on the top
                    if (findViewById<View>(R.id.main_line).visibility == VISIBLE) {
                        findViewById<View>(R.id.main_line).visibility = GONE
                    }
                } else {
                    // is not on the top
                    if (findViewById<View>(R.id.main_line).visibility == GONE) {
                        findViewById<View>(R.id.main_line).visibility = VISIBLE
                    }
                }

                super.onScrolled(recyclerView, dx, dy)
            }
        })
    }

    private fun refreshDelayed() {
        refreshList()
        // The refresh indicator is cleared as soon as the load is started, not when its result
        // arrives.
        swipe_refresh_layout.isRefreshing = false
    }

    private fun loadMore() {
        pb_load_more.visibility = VISIBLE
        loadData()
    }

    /**
     * Normal mode resets the shown selection count to zero, while delete mode force-hides the
     * formal-message button and, with it, the ad.
     */
    private fun setMode(mode: Int) {
        when (mode) {
            normalMode -> {
                rl_select_all.visibility = GONE
                rl_delete_button.visibility = GONE
                chatRoomAdapter.setDeleteMode(false)
                setActionBarVisibility(true)
                tv_select_count.text = String.format(getString(R.string.STR_select_count), 0)
                updateFormalMessageVisibility(false)
            }
            deleteMode -> {
                rl_select_all.visibility = VISIBLE
                rl_delete_button.visibility = VISIBLE
                setActionBarVisibility(false)
                chatRoomAdapter.setDeleteMode(true)
                updateFormalMessageVisibility(true)
            }
        }
        // The recycler stays hidden while no rows are loaded.
        showIfListNotEmpty(recycler_view)
    }

    private fun showIfListNotEmpty(view: View) {
        if (chatRoomList.isEmpty()) view.visibility = GONE else view.visibility = VISIBLE
    }

    /**
     * Any change reported here reloads from the first page, replacing the whole list rather than
     * patching one row.
     */
    override fun onItem(position: Int, item: Any?) {
        startOffset = 0
        loadData()
    }

    override fun onCancel() {}

    override fun onBackPressed() {
        when {
            // In delete mode, back returns to normal mode instead of leaving the screen.
            supportActionBar?.isShowing == false -> setMode(normalMode)
            else -> super.onBackPressed()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_cancel -> {
                // Selections are cleared before leaving delete mode, so none carry over into the
                // next delete session.
                cb_select_all.isChecked = false
                chatRoomAdapter.selectAll(false)
                setMode(normalMode)
            }
            R.id.rl_select_all -> {
                // A tap on the row flips the checkbox by hand. A tap on the checkbox itself has
                // already flipped it, so the next branch only reads its new state.
                cb_select_all.isChecked = !cb_select_all.isChecked
                chatRoomAdapter.selectAll(cb_select_all.isChecked)
                tv_select_count.text = String.format(getString(R.string.STR_select_count), chatRoomAdapter.getSelectedItems().size)
            }
            R.id.cb_select_all -> {
                chatRoomAdapter.selectAll(cb_select_all.isChecked)
                tv_select_count.text = String.format(getString(R.string.STR_select_count), chatRoomAdapter.getSelectedItems().size)
            }
            R.id.btn_delete -> {
                val chatItems = chatRoomAdapter.getSelectedItems()
                AnalyticsManager.getInstance().logEvent(
                        applicationContext, "CountEvent", "SelectCount", "Main DelCnt : ${chatItems.size}")
                // The list is not reloaded here, so any refresh of the rows depends on the
                // database change callback.
                NotificationRepository.getInstance().deleteChats(chatItems)
                setMode(normalMode)
            }
            R.id.btn_formal_message -> {
                val intent = Intent(this, AtvDetailList::class.java)
                // The detail screen is opened for formal messages with an empty chat name and this
                // package.
                intent.putExtra("formalMessage", true)
                intent.putExtra("chatName", "")
                intent.putExtra("packageName", packageName)
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_chat_list)
        // Portrait is fixed, so the list is not rebuilt by rotation.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.top_btn_back)
        packageName = intent.getStringExtra("packageName")
        appName = intent.getStringExtra("appName")
        supportActionBar?.title = appName

        swipe_refresh_layout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue)
        recycler_view.layoutManager = LinearLayoutManager(recycler_view.context)
        recycler_view.isNestedScrollingEnabled = false
        recycler_view.setHasFixedSize(false)
        chatRoomAdapter.setRecyclerView(recycler_view)
        recycler_view.adapter = chatRoomAdapter
        // The repository is created before the first load, because every other method reaches it
        // through getInstance.
        NotificationRepository.getOrCreateInstance(this@AtvChatRoomList)

        loadData()
        // This runs right after the load starts and before its result arrives, so on first
        // creation the list is empty and the refresh layout is hidden until onChatListLoaded shows
        // it.
        showIfListNotEmpty(swipe_refresh_layout)
        setListener()
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID")
        // Ads are requested only when Remote Config enables them. Otherwise the ad view is hidden
        // from the start.
        if(remoteConfig.getBoolean("isGoogleAdMob")) {
            setAdmob()
        }else{
            ad_view.visibility = GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        DBHelper.getInstance(this).removeChangeListener(ChatItem::class.java, this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_delete -> {
                // Delete mode is entered only when rows are loaded. With none, a warning toast is
                // shown instead.
                if (chatRoomList.isEmpty()) {
                    MessageUtil.showShortToast(this, getString(R.string.STR_delete_warning))
                } else {
                    setMode(deleteMode)
                }
            }
            // The confirmation dialog cannot be dismissed by tapping outside it, so one of its two
            // buttons must be chosen.
            R.id.menu_delete_all -> AlertDialog.Builder(this)
                    .setTitle(getString(R.string.STR_keyword_menu2))
                    .setMessage(getString(R.string.STR_delete_all))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.STR_btn_confirm)) { di: DialogInterface, i: Int -> deleteAllChats(this, di, i) }
                    .setNegativeButton(getString(R.string.STR_btn_cancel)) { di: DialogInterface, i: Int -> dismissDialog(di, i) }.show()
            R.id.menu_search -> {
                val searchIntent = Intent(this, AtvSearch::class.java)
                searchIntent.putExtra("simpleName", tag)
                searchIntent.putExtra("packageName", packageName)
                // FLAG_ACTIVITY_SINGLE_TOP reuses a search screen already on top, and
                // FLAG_ACTIVITY_NEW_TASK is also set on the intent.
                searchIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(searchIntent)
            }
            android.R.id.home -> {
                finish()
                // Home finishes and returns at once. Every other item also falls through to the
                // superclass.
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // The formal-message button and the ad slot are recomputed from the repository count each
        // time the screen resumes.
        updateFormalMessageVisibility(false)
    }
}
