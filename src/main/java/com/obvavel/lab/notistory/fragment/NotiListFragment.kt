/*
 * Shows one group's notification headers in a RecyclerView with pull-to-refresh and load-more
 * paging, and decides whether the list, a tutorial layout or one of two empty-state layouts is
 * visible. onCreateView reads the group name from the arguments, binds the views, registers for
 * database change events and starts the first loadData. loadData fetches headers off the main
 * thread through loadDataInBackground and passes them to onDataLoaded, which updates the shared
 * headers list, offset and the adapter's date header map. The offset is the paging cursor shared
 * by refresh, load-more and change events, and any path that wants a fresh list sets it to 0
 * before loading. onToggle runs after each load and decides which layout stays visible.
 */
package com.obvavel.lab.notistory.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.activity.AtvGroupAppList
import com.obvavel.lab.notistory.activity.AtvMain
import com.obvavel.lab.notistory.adapter.NotiHeaderAdapter
import com.obvavel.lab.notistory.database.DBHelper
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.database.model.GroupAppItem
import com.obvavel.lab.notistory.database.model.GroupItem
import com.obvavel.lab.notistory.database.model.NotiItemHeader
import com.obvavel.lab.notistory.listener.BooleanCallback
import com.obvavel.lab.notistory.listener.IndexedCallback
import com.obvavel.lab.notistory.util.AppLogger
import com.obvavel.lab.notistory.util.AppSettings
import com.obvavel.lab.notistory.util.DateFormatter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class NotiListFragment : Fragment(), IndexedCallback, BooleanCallback {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var llProgress: LinearLayout

    /**
     * Start position of the next page for the all group. onDataLoaded sets it to headers.size only
     * for that group, so for other groups it stays at 0 after any reset.
     */
    var offset = 0L
    /**
     * Holds the last onToggle value, which is applied to the adapter again after every load.
     */
    var isSelectMode = false
    /**
     * Taken from the "groupName" argument in onCreateView and compared with the group_all string
     * to choose between paged loading and loading a whole group.
     */
    var groupName = ""

    /**
     * Backing list for the adapter, which onDataLoaded clears or appends to in place.
     */
    private var headers = ArrayList<NotiItemHeader>()
    val adapter: NotiHeaderAdapter = NotiHeaderAdapter(context)
    private var recyclerView: RecyclerView? = null

    private var noDataLayout: LinearLayout? = null
    private var noAppLayout: LinearLayout? = null
    private var addAppLayout: LinearLayout? = null

    /**
     * Opens the group app list screen and passes the group name under the "groupName" extra.
     */
    private fun startGroupAppList(view: View) {
        val intent = Intent(context, AtvGroupAppList::class.java)
        intent.putExtra("groupName", groupName)
        startActivity(intent)
    }

    /**
     * After a pull-to-refresh, waits 2.5 seconds and then reloads from the start.
     */
    private fun refreshDelayed() {
        Handler().postDelayed({ reloadAfterRefresh() }, 2500)
    }

    /**
     * Setting offset to 0 makes the next load replace the list instead of adding a page.
     */
    private fun reloadAfterRefresh() {
        offset = 0
        loadData()
    }

    /**
     * Load-more waits 200 ms and keeps the current offset, so for the all group the next page is
     * added to the end.
     */
    private fun loadDataDelayed() {
        Handler().postDelayed({ loadDataAction() }, 200)
    }

    private fun loadDataAction() {
        loadData()
    }

    /**
     * The isAdded check keeps getString from running while the fragment is detached. Example: a
     * group with no apps shows noAppLayout, and a group with two apps but no notifications shows
     * noDataLayout.
     */
    private fun updateEmptyState() {
        if (isAdded) {
            if (groupName == getString(R.string.group_all) || // 전체 그룹인 경우는 뭘 선택해도 데이터가 없으면 데이터 업어요.
                NotificationRepository.getInstance().countGroupApps(groupName) != 0
            ) { // 그룹은 선택된 것은 있지만 데이터가 없는 경우
                noDataLayout?.visibility = View.VISIBLE
                noAppLayout?.visibility = View.GONE
            } else { // 그룹에 선택된 앱이 없는 경우
                noDataLayout?.visibility = View.GONE
                noAppLayout?.visibility = View.VISIBLE
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun loadData() {
        // The progress view is hidden again in onDataLoaded or onLoadError.
        llProgress.visibility = View.VISIBLE

        // The load runs through loadDataInBackground, and both the result and any error are
        // handled on the main thread, where the views are touched. Loads run one after another on
        // a single thread, so an older result never lands after a newer one. The offset the load
        // started from goes with its result, since several loads can be queued at once.
        val from = offset
        Single.fromCallable { loadDataInBackground(from) }
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onDataLoaded(it, from) }, { onLoadError(it) })
    }

    /**
     * For the all group, results are pages that are added to the end of the list, and a load from
     * offset 0 replaces it. For any other group, the whole list is replaced and sorted newest
     * first.
     */
    private fun onDataLoaded(result: ArrayList<NotiItemHeader>, from: Long) {
        // Runs before the activity check, so it happens for every result, even when the fragment
        // has no activity.
        adapter.resetLoading()

        val activity = activity
        if (activity != null) run {
            // The host activity must be AtvMain, or this cast throws ClassCastException.
            adapter.setOnCheckboxClickListener(activity as AtvMain)

            if (result.isNotEmpty()) {
                if (groupName == activity.getString(R.string.group_all)) {
                    if (from == 0L) {
                        headers.clear()
                    }
                    headers.addAll(result)
                    // Example: a first page of 20 from 0 makes offset 20, and a next page of 20
                    // makes it 40.
                    offset = headers.size.toLong()
                } else {
                    headers.clear()
                    if (result.size > 1) {
                        // Sorts by date, newest first. Because compareValues treats null as
                        // smallest and the arguments are reversed, headers with a null date go
                        // last.
                        result.sortWith(Comparator { o1, o2 -> compareValues(o2.date, o1.date) })
                    }
                    headers.addAll(result)
                }

                adapter.items = headers

                // Rebuilt over the whole list, because a new page can move where the day changes
                // at the point where the pages join.
                adapter.headerMap = buildDateHeaders(headers)

                swipeRefreshLayout.isRefreshing = false
                swipeRefreshLayout.visibility = View.VISIBLE

                // Once any non-empty result arrives, the main tutorial is turned off, so later
                // empty loads show the no-data layout instead.
                AppSettings.getInstance().setCanMainTutorial(activity, false)
            } else {
                // An empty result of a further page, the end of paging, keeps the current list.
                // An empty result from offset 0 clears it, so the empty state shows.
                if (from == 0L) {
                    headers.clear()
                    adapter.headerMap = HashMap()
                }
                // When a further page comes back empty, the list is kept and nothing here changes.
                if (headers.isEmpty()) {

                    swipeRefreshLayout.visibility = View.GONE

                    // Only the all group picks its layout here. For other groups, onToggle and
                    // updateEmptyState make the choice.
                    if (groupName == activity.getString(R.string.group_all)) {
                        if (isAdded) {
                            val canTutorial =
                                AppSettings.getInstance().getCanMainTutorial(activity)
                            if (canTutorial) {
                                view?.findViewById<RelativeLayout>(R.id.rl_tutorial_layout)!!.visibility =
                                    View.VISIBLE

                                noDataLayout?.visibility = View.GONE
                                noAppLayout?.visibility = View.GONE

                                // Leaving run skips only the empty-data layout. The progress hide,
                                // onToggle and notify below still run, and onToggle keeps the
                                // tutorial in place of the empty-state layouts.
                                return@run
                            }
                        }

                        view?.findViewById<RelativeLayout>(R.id.rl_tutorial_layout)!!.visibility =
                            View.GONE

                        noDataLayout?.visibility = View.VISIBLE
                    }
                }
            }
        }
        // These steps run on every result path, including the early exit from run and the case
        // with no activity.
        llProgress.visibility = View.GONE

        // Applies the select mode again and picks the visible layout from the updated headers.
        onToggle(isSelectMode)
        adapter.notifyDataSetChanged()
    }

    /**
     * Headers and offset are left unchanged, so the next load starts from the same offset.
     */
    private fun onLoadError(e: Throwable) {
        e.printStackTrace()
        llProgress.visibility = View.GONE
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Runs on the single Rx thread. While the fragment is detached, activity?.getString gives
     * null, so the comparison fails and the group branch runs. A group that is not found yields an
     * empty list, which from offset 0 clears the screen.
     */
    private fun loadDataInBackground(from: Long): ArrayList<NotiItemHeader> {
        if (groupName == this.activity?.getString(R.string.group_all)) {
            return NotificationRepository.getInstance().getHeadersWithNotis(from)
        }
        return NotificationRepository.getInstance()
            .getGroup(groupName)?.headers ?: ArrayList()
    }

    /**
     * Maps list positions to day labels: position 0 always gets one, and each later position gets
     * one when its day differs from the item before it. Example: labels Today, Today, Yesterday,
     * Yesterday give {0: Today, 2: Yesterday}.
     */
    private fun buildDateHeaders(
        result: ArrayList<NotiItemHeader>
    ): HashMap<Int, String> {
        val headerDate = HashMap<Int, String>()
        if (result.isEmpty()) return headerDate

        // If the first header has no latest notification, the map stays empty, so no labels are
        // shown at all.
        val notiItem = result[0].latestNoti ?: return headerDate

        val day = DateFormatter.getDayLabel(notiItem.date, context)
        headerDate[0] = day

        val lastIndex = result.size - 1
        if (lastIndex > 0) {
            // Compares each pair of neighbours. i stops at lastIndex - 1, so i + 1 stays in range.
            for (i in 0 until lastIndex) {
                val curItem = result[i].latestNoti
                val nextItem = result[i + 1].latestNoti
                if (curItem != null) {
                    val cur = DateFormatter.getDayLabel(curItem.date, context)
                    val next: String? = nextItem?.let { DateFormatter.getDayLabel(it.date, context) }
                    // A pair is skipped when either item has no latest notification, so a day
                    // change next to such an item is not marked.
                    if (next != null) {
                        if (cur != next) {
                            headerDate[i + 1] = next
                        }
                    }
                }
            }
        }
        return headerDate
    }

    // Event Callbacks
    private fun setupListeners() {
        addAppLayout?.setOnClickListener { v -> startGroupAppList(v) }

        swipeRefreshLayout.setOnRefreshListener { refreshDelayed() }

        adapter.setOnLoadMoreListener { loadDataDelayed() }

        DBHelper.getInstance(context!!).addChangeListener(GroupItem::class.java, this)
        DBHelper.getInstance(context!!).addChangeListener(NotiItemHeader::class.java, this)
        DBHelper.getInstance(context!!).addChangeListener(GroupAppItem::class.java, this)
    }

    /**
     * When headers has items, every empty layout and the tutorial are hidden. When it is empty,
     * the list is hidden and one empty layout is shown, unless the tutorial is already visible.
     */
    override fun onToggle(isShown: Boolean) {
        isSelectMode = isShown
        adapter.selectMode = isSelectMode

        if (headers.isNotEmpty()) {
            recyclerView?.visibility = View.VISIBLE
            noDataLayout?.visibility = View.GONE
            noAppLayout?.visibility = View.GONE
            view?.findViewById<RelativeLayout>(R.id.rl_tutorial_layout)?.visibility = View.GONE
        } else {
            recyclerView?.visibility = View.GONE
            // The main tutorial, when shown, stands in for the empty-state layouts.
            if (view?.findViewById<RelativeLayout>(R.id.rl_tutorial_layout)?.visibility != View.VISIBLE) updateEmptyState()
        }
    }

    /**
     * A change of any type reloads from offset 0 and replaces the whole list.
     */
    override fun onItem(type: Int, data: Any?) {
        AppLogger.debugWithTag(tag, "onNotifyChange type : $type obj : $data")

        offset = 0
        loadData()
    }

    fun onClear() {
    }

    val selectedCount: Int get() = adapter.selectedPackages.size

    val headerCount: Int get() = headers.size

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.frg_main, container, false)

        // The "groupName" argument is required, and without it the !! throws.
        groupName = arguments?.getString("groupName")!!

        noDataLayout = layout.findViewById(R.id.ll_no_data)
        noAppLayout = layout.findViewById(R.id.ll_no_app)
        addAppLayout = layout.findViewById(R.id.ll_add_app)
        recyclerView = layout.findViewById(R.id.recycler_view)
        swipeRefreshLayout = layout.findViewById(R.id.swipe_refresh_layout)
        llProgress = layout.findViewById(R.id.ll_progress)

        setupListeners()

        recyclerView?.let {
            it.layoutManager = LinearLayoutManager(it.context)
            it.isNestedScrollingEnabled = false
            it.setHasFixedSize(false)
        }
        adapter.attachScrollListener(recyclerView)
        recyclerView?.adapter = adapter

        swipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue)

        // Creates the repository before loadData, because loadDataInBackground and
        // updateEmptyState use getInstance.
        NotificationRepository.getOrCreateInstance(context)
        loadData()

        return layout
    }

    override fun onDestroy() {
        super.onDestroy()

        // Removes the same three listeners that setupListeners added, but only while a context is
        // still available.
        if (context != null) {
            DBHelper.getInstance(context!!).removeChangeListener(GroupItem::class.java, this)
            DBHelper.getInstance(context!!).removeChangeListener(GroupAppItem::class.java, this)
            DBHelper.getInstance(context!!).removeChangeListener(NotiItemHeader::class.java, this)
        }
    }

    override fun onResume() {
        super.onResume()

        // Shows the list only if the adapter holds items when the fragment resumes.
        swipeRefreshLayout.visibility =
            if (adapter.itemCount > 0) View.VISIBLE else View.GONE
    }
}
