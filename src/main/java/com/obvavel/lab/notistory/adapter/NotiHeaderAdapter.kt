/*
 * Shows one row per app's notification group in a RecyclerView, with the app icon, latest title
 * and text, a 12-hour time label and an optional section label. Outside selection mode, a tap
 * opens AtvChatRoomList for that package and a long press offers deleting its notifications and
 * images. In selection mode, taps toggle checkboxes, and selectedPackages is the shared record
 * that the allChecked and selectMode setters, the click handlers and binding all read and write.
 * The caller must register both listeners before scrolling or checking, and must call resetLoading
 * after each page loads so the next page can be requested.
 */
package com.obvavel.lab.notistory.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.activity.AtvChatRoomList
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.database.model.NotiItemHeader
import com.obvavel.lab.notistory.listener.ActionCallback
import com.obvavel.lab.notistory.listener.ResultCallback
import com.obvavel.lab.notistory.util.AnalyticsManager
import com.obvavel.lab.notistory.util.AppIconUtil

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.text.SimpleDateFormat

/**
 * The context is nullable and never read here; every context used comes from the row view or the
 * parent.
 */
class NotiHeaderAdapter (val context: Context?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type for a null slot in items, bound to the load_more layout and otherwise left empty.
     */
    private val viewTypeLoading = 0
    private val viewTypeHeader = 1
    var items: ArrayList<NotiItemHeader>? = null
    /**
     * Maps an adapter position to the section label drawn above that row.
     */
    var headerMap: HashMap<Int, String>? = null
    /**
     * Setting true adds every header's package to the selection, and setting false clears the
     * whole selection, including packages checked one by one; either way all rows are rebound.
     */
    var allChecked = false
    set(value) {
        field = value
        if(value) {
            items?.let {
                it.forEach { header ->
                    // Every header's packageName must be non-null, or this !! throws while
                    // selecting all.
                    selectedPackages.add(header.packageName!!)
                }
            }
        } else {
            selectedPackages.clear()
        }
        notifyDataSetChanged()
    }

    var selectMode = false // 선택 모드 설정값
    set(value) {
        if (!value) { // selectmode를 껐을 때에만 체크한 패키지명 삭제
            selectedPackages.clear()
        }
        field = value
        notifyDataSetChanged()
    }
    private var visibleThreshold = 3 // 스크롤시 추가로 노출할 값 (이 값이 되었을때 view를 갱신함)
    /**
     * Both values are refreshed from the layout manager on each scroll event.
     */
    private var lastVisibleItem: Int = 0
    private var totalItemCount: Int = 0
    /**
     * Stays true from one load request until resetLoading, so that further scrolling asks for no
     * more pages.
     */
    private var loading: Boolean = false

    /**
     * Both lateinit listeners throw UninitializedPropertyAccessException if an event fires before
     * its setter has run.
     */
    private lateinit var onLoadMoreListener: ActionCallback
    private lateinit var onCheckboxClickListener:  ResultCallback


    /**
     * Holds package names, so apps that share a package name are selected together.
     */
    var selectedPackages: HashSet<String> = HashSet()

    /**
     * Reads the checkbox after it has changed, mirrors that state into selectedPackages and
     * reports it to the caller.
     */
    private fun updateCheckState(viewHolder: RecyclerView.ViewHolder, header: NotiItemHeader) {
        if (viewHolder is HeaderViewHolder) {
            val row = viewHolder.itemView
            if (row.findViewById<CheckBox>(R.id.check_box).isChecked) {
                selectedPackages.add(header.packageName!!)
            } else {
                selectedPackages.remove(header.packageName)
            }
            // The callback gets the new checked state and the package name, which may be null.
            onCheckboxClickListener.onResult(row.findViewById<CheckBox>(R.id.check_box).isChecked, header.packageName)
        }
    }

    /**
     * Returns true so the long press counts as consumed.
     */
    private fun showDeleteMenu(row: View, packageName: String?, view: View): Boolean {
        val items = arrayOf(row.context.getString(R.string.STR_delete))
        AlertDialog.Builder(row.context)
            .setItems(
                items
            ) { di: DialogInterface, i: Int -> onDeleteMenuClick(row, packageName, di, i) }
            .show()
        return true
    }

    /**
     * Index 0 is the only dialog entry, so any other value does nothing.
     */
    private fun onDeleteMenuClick(row: View, packageName: String?, di: DialogInterface, which: Int) {
        when (which) {
            0 -> {
                NotificationRepository.getOrCreateInstance(row.context).deleteNotisForPackage(packageName)
                // Image files are removed on a new thread so the dialog callback on the UI thread
                // doesn't wait on file I/O.
                Thread{deleteImageFile(row, packageName)}.start()
            }
        }    // delete
    }

    private fun deleteImageFile(row: View, packageName: String?) {
        // Uses the app-private "images" directory, created by getDir if it is missing.
        val dir = File(row.context.getDir("images", Context.MODE_PRIVATE).absolutePath)
        AppIconUtil.deleteImages(row.context, dir, packageName)
    }

    private fun onCheckBoxClick(viewHolder: RecyclerView.ViewHolder, header: NotiItemHeader) {
        updateCheckState(viewHolder, header)
    }

    private fun onRowClick(row: View, viewHolder: RecyclerView.ViewHolder, header: NotiItemHeader) {
        // The checkbox is flipped first because updateCheckState reads its new state.
        row.findViewById<CheckBox>(R.id.check_box).isChecked = !row.findViewById<CheckBox>(R.id.check_box).isChecked
        updateCheckState(viewHolder, header)
    }

    /**
     * The position is the one captured at bind time, so the size check guards against items having
     * shrunk since then.
     */
    private fun onItemClick(
        position: Int,
        row: View,
        appName: String?
    ) {
        if ( (items?.size?:0) > position) {
            AnalyticsManager.getInstance().logEvent(
                row.context,
                "AppNameEvent",
                "AppName",
                "$appName - MCI"
            )
            val header = items?.get(position)
            // Rebinds the row before leaving for AtvChatRoomList.
            notifyItemChanged(position)
            val intent = Intent(row.context, AtvChatRoomList::class.java)
            intent.putExtra("appName", appName)
            intent.putExtra("packageName", header?.packageName)
            row.context.startActivity(intent)
        }
    }
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)
    inner class LoadMoreViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        return items?.size?:0
    }

    /**
     * A null entry in items marks a loading slot, such as a spinner appended while the next page
     * loads.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items?.get(position)!=null)
            viewTypeHeader
        else
            viewTypeLoading
    }

    /**
     * Call this once the next page has arrived, or the scroll listener will never request more.
     */
    fun resetLoading() {
        loading = false
    }

    fun setOnCheckboxClickListener(onCheckboxClickListener: ResultCallback) {
        this.onCheckboxClickListener = onCheckboxClickListener
    }

    fun setOnLoadMoreListener(onLoadMoreListener: ActionCallback) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    /**
     * Does nothing unless the view uses a LinearLayoutManager, since that class supplies
     * findLastVisibleItemPosition.
     */
    fun attachScrollListener(view: RecyclerView?) {
        val layoutManager = view?.layoutManager
        if (view !=null && layoutManager is LinearLayoutManager) {
            view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    totalItemCount = layoutManager.itemCount
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    // Example: with 20 items and the last visible position at 17, 20 <= 17 + 3
                    // holds and a load is requested. The check dy != 0 skips callbacks that come
                    // from layout passes rather than real scrolling.
                    if ( dy != 0 && !loading && (totalItemCount <= lastVisibleItem + visibleThreshold)) {
                            onLoadMoreListener.onAction()
                            loading = true
                    }
                }
            })
        }
    }

    /**
     * Fills a header row from items[position]; loading rows are left as inflated.
     */
    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is HeaderViewHolder) {
            val row = viewHolder.itemView
            items?.let {
                val header = it[position]
                val appName = header.appName
                val packageName = header.packageName
                val item = header.latestNoti

                val title = item?.title?:""
                val text = item?.text?:""
                val dateLong = header.date
                // A date of 0 or less means there is no time to show.
                if(dateLong > 0L) {
                    val simpleDateFormat = SimpleDateFormat("HH:mm:ss")
                    val dateString = simpleDateFormat.format(dateLong)

                    if (dateString.isNotEmpty()) {
                        val arr: List<String> = dateString.split(":")
                        // Example: 14:05:30 splits into ["14","05","30"] and time = 14.
                        val time: Int = Integer.parseInt(arr[0])
                        // Hours 0 to 11 give 0 when divided by 12 and use the STR_am string with
                        // the zero-padded hour, so 09:15 shows as "09 : 15".
                        if (time / 12 == 0) // 오전
                            row.findViewById<TextView>(R.id.tv_date).text = row.context.getString(R.string.STR_am) + " " + arr[0] + " : " + arr[1]
                        else {
                            // Example: 14 gives hour 2 and shows as STR_pm "2 : 05". Exactly 12
                            // gives 0 and takes the "12" branch below.
                            val hour = time - 12
                            if (hour != 0) {
                                row.findViewById<TextView>(R.id.tv_date).text = row.context.getString(R.string.STR_pm) + " " + hour + " : " + arr[1]
                            } else {
                                row.findViewById<TextView>(R.id.tv_date).text = row.context.getString(R.string.STR_pm) + " 12 : " + arr[1]
                            }
                        }
                        row.findViewById<TextView>(R.id.tv_date).visibility = View.VISIBLE
                    }
                } else {
                    // A recycled row keeps no earlier row's time.
                    row.findViewById<TextView>(R.id.tv_date).visibility = View.GONE
                }
                // A missing icon is cleared explicitly so a recycled row doesn't keep another
                // app's icon.
                val icon = AppIconUtil.getAppIcon(row.context, header.packageName)
                if (icon != null) {
                    row.findViewById<CircleImageView>(R.id.iv_icon).setImageDrawable(icon)
                } else {
                    row.findViewById<CircleImageView>(R.id.iv_icon).setImageDrawable(null)
                }
                row.findViewById<TextView>(R.id.tv_app_name).text = appName
                row.findViewById<TextView>(R.id.tv_title).text = title
                row.findViewById<TextView>(R.id.tv_text).text = text

                // 선택 모드면 체크 박스를 보여줘야함
                if (selectMode) {
                    row.findViewById<CheckBox>(R.id.check_box).isChecked = allChecked // true or false
                    row.findViewById<CheckBox>(R.id.check_box).visibility = View.VISIBLE
                    // The checked state shown is whatever selectedPackages holds for packageName.
                    // This keeps recycled rows from carrying over another row's check.
                    row.findViewById<CheckBox>(R.id.check_box).isChecked = selectedPackages.contains(header.packageName)

                    row.findViewById<CheckBox>(R.id.check_box).setOnClickListener { onCheckBoxClick(viewHolder, header) }
                    if (row.findViewById<CheckBox>(R.id.check_box).isChecked) {
                        selectedPackages.add(header.packageName!!)
                    } else {
                        selectedPackages.remove(header.packageName)
                    }
                    row.setOnClickListener {onRowClick(row, viewHolder, header) }
                    row.setOnLongClickListener(null)
                } else {
                    row.findViewById<CheckBox>(R.id.check_box).visibility = View.GONE
                    // Tapping and long-pressing both act on the values captured here at bind time.
                    row.setOnClickListener { onItemClick(position, row, appName) }
                    row.setOnLongClickListener { view -> showDeleteMenu(row, packageName, view) }
                }
                headerMap?.let {
                    if (it.containsKey(position)) {
                        row.findViewById<TextView>(R.id.tv_header).text = it[position]
                        row.findViewById<TextView>(R.id.tv_header).visibility = View.VISIBLE
                        // headerMap is keyed by adapter position. In selection mode the checkbox
                        // is pushed down 24dp so it lines up below the visible section header; a
                        // row without a header gets no margin.
                        val params = row.findViewById<CheckBox>(R.id.check_box).layoutParams as RelativeLayout.LayoutParams

                        params.topMargin = AppIconUtil.dpToPx(row.context, if (selectMode) { 24 } else {  0  })
                        row.findViewById<CheckBox>(R.id.check_box).layoutParams = params
                    } else {
                        // Resets the margin so a recycled row that had a header doesn't keep the
                        // 24dp offset.
                        row.findViewById<TextView>(R.id.tv_header).visibility = View.GONE
                        row.findViewById<CheckBox>(R.id.check_box).layoutParams = (row.findViewById<CheckBox>(R.id.check_box).layoutParams as RelativeLayout.LayoutParams).apply { topMargin = 0 }
                    }
                } ?: run {
                    row.findViewById<TextView>(R.id.tv_header).visibility = View.GONE
                }
            }

        }
    }

    /**
     * Any view type other than the header type inflates the load_more row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == viewTypeHeader) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_header, parent, false)
            HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.load_more, parent, false)
            LoadMoreViewHolder(view)
        }
    }
}
