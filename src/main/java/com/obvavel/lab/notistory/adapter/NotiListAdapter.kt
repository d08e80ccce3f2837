/*
 * Displays stored notification records in a RecyclerView and handles what the user can do with
 * each row. Null entries in the list are shown as loading rows, and an optional search header
 * takes position 0, so every adapter position is shifted by one when it is present. A scroll
 * listener asks for more data near the end of the list and stays quiet until resetLoading is
 * called. In selection mode, taps on a row toggle its check box and update selectedItems.
 * Otherwise, taps open the notification, long presses open a copy/share/delete menu, and the star
 * button toggles the favorite flag.
 */
package com.obvavel.lab.notistory.adapter

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.database.model.NotiItem
import com.obvavel.lab.notistory.listener.ActionCallback
import com.obvavel.lab.notistory.listener.ResultCallback
import com.obvavel.lab.notistory.util.AppIconUtil
import com.obvavel.lab.notistory.util.AnalyticsManager
import com.obvavel.lab.notistory.util.DateFormatter
import com.obvavel.lab.notistory.util.MessageUtil
import com.obvavel.lab.notistory.util.NotificationHelper
import com.obvavel.lab.notistory.util.PendingIntentCache

import kotlinx.android.synthetic.main.row_item.view.*

import java.text.SimpleDateFormat

/**
 * favoritesOnly makes unstarring a row remove it from the list. hasSearchHeader adds one extra
 * leading row that shows the result count.
 */
class NotiListAdapter(
    private val context: Context,
    private var notiItems: ArrayList<NotiItem?>,
    recyclerView: RecyclerView,
    private var dateHeaders: HashMap<Int, String>,
    private val favoritesOnly: Boolean,
    private val hasSearchHeader: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder. Any code
     * other than item or search header inflates the load_more layout.
     */
    private val typeItem = 1
    private val typeLoading = 0
    private val typeSearchHeader = 2

    /**
     * Set through setSelectAll. onBindViewHolder writes it to the check box, but the membership
     * check that follows replaces that value.
     */
    private var selectAll = false
    private var selectionMode = false

    /**
     * Scroll bookkeeping for load-more. loading blocks further callbacks until resetLoading clears
     * it.
     */
    private var lastVisiblePosition = 0
    private var totalItemCount = 0
    private var loading = false

    /**
     * Only assigned when the Copy menu entry is chosen.
     */
    private lateinit var clipboardManager: ClipboardManager
    private var onLoadMoreListener: ActionCallback? = null
    /**
     * Must be set through setOnCheckboxClickListener before any row is toggled in selection mode,
     * because toggleItemSelection calls it without a check.
     */
    private lateinit var onCheckboxClickListener: ResultCallback
    /**
     * Rows in selection mode read their checked state from this list. contains and remove rely on
     * NotiItem equality.
     */
    private val selectedItems: ArrayList<NotiItem?> = arrayListOf()

    /**
     * Number of rows from the end at which load-more fires.
     */
    private var loadMoreThreshold = 3

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view)
    inner class LoadMoreViewHolder(view: View) : RecyclerView.ViewHolder(view)
    inner class SearchHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The listener is attached only if the layout manager is already a LinearLayoutManager when
     * the adapter is built. Otherwise onLoadMoreListener is never called.
     */
    init {
        if (recyclerView.layoutManager is LinearLayoutManager) {
            val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    totalItemCount = linearLayoutManager.itemCount
                    lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition()
                    // Example: with itemCount 20 and last visible position 17, 20 <= 17 + 3 holds,
                    // so more items are requested. The item count includes the search header row
                    // when one is present.
                    if (!loading && totalItemCount <= lastVisiblePosition + loadMoreThreshold) {
                        onLoadMoreListener?.onAction()
                        // Set after the callback, so repeated scroll events cannot request the
                        // same page again before resetLoading.
                        loading = true
                    }
                }
            })
        }
    }

    /**
     * A null entry in notiItems becomes a loading row. Position 0 is the header whenever
     * hasSearchHeader is true.
     */
    override fun getItemViewType(position: Int): Int {
        if (hasSearchHeader && position == 0) return typeSearchHeader
        return if (getItemAt(position) == null) typeLoading else typeItem
    }
    /**
     * The header row is counted in addition to notiItems.
     */
    override fun getItemCount(): Int = if (hasSearchHeader) notiItems.size + 1 else notiItems.size

    /**
     * The list is replaced without notifying, so the caller must refresh the adapter itself.
     */
    fun setNotiItems(notiItems: ArrayList<NotiItem?>) {
        this.notiItems = notiItems
    }

    /**
     * Selecting all fills selectedItems and rebinds every row, so each visible check box picks up
     * the new membership.
     */
    fun setSelectAll(selectAll: Boolean) {
        this.selectAll = selectAll
        if (selectAll) {
            // Copies every entry of notiItems, including any null loading entries, in place of
            // what was selected before, so no entry is held twice.
            selectedItems.clear()
            selectedItems.addAll(notiItems)
        } else {
            selectedItems.clear()
        }
        notifyDataSetChanged()
    }

    /**
     * Leaving selection mode drops the whole selection. Entering it keeps whatever is already in
     * selectedItems.
     */
    fun setSelectionMode(selectionMode: Boolean) {
        if (!selectionMode) {
            selectedItems.clear()
        }
        this.selectionMode = selectionMode
        notifyDataSetChanged()
    }

    /**
     * Keys are indices into notiItems, not adapter positions; onBindViewHolder looks them up with
     * actualPosition.
     */
    fun setDateHeaders(dateHeaders: HashMap<Int, String>) {
        this.dateHeaders = dateHeaders
    }

    /**
     * Call this once a load-more request has finished, or the scroll listener will never request
     * another page.
     */
    fun resetLoading() {
        loading = false
    }

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ItemViewHolder) {
            val view = viewHolder.itemView
            // Undoes the one-row shift caused by the search header.
            val actualPosition = if (hasSearchHeader) position - 1 else position
            val notiItem = notiItems[actualPosition]
            if (notiItem != null) {
                notiItem.date.let { timestamp ->
                    if (timestamp > 0) {
                        // Formats the time as 24-hour text, then converts it to a 12-hour label.
                        // Example: 13:05:09 gives hour 13, which is PM with adjusted hour 1, so
                        // "PM 1 : 05". 12:15 gives adjusted hour 0, which is shown as "PM 12 :
                        // 15". 09:40 stays in the AM branch and keeps the zero-padded "09".
                        val sdf = SimpleDateFormat("HH:mm:ss")
                        val result = sdf.format(timestamp)
                        if (result.isNotEmpty()) {
                            val timeParts = result.split(":")
                            val hour = timeParts[0].toInt()
                            val amPm = when {
                                hour / 12 == 0 -> view.context.getString(R.string.STR_am)
                                else -> view.context.getString(R.string.STR_pm)
                            }
                            val adjustedHour = if (hour / 12 == 0) hour else hour - 12
                            val displayText = if (hour / 12 == 0) {
                                "$amPm ${timeParts[0]} : ${timeParts[1]}"
                            } else if (adjustedHour != 0) {
                                "$amPm $adjustedHour : ${timeParts[1]}"
                            } else {
                                "$amPm 12 : ${timeParts[1]}"
                            }
                            view.tv_date.text = displayText
                            view.tv_date.visibility = View.VISIBLE
                        }
                    }
                }
                // A large icon is loaded circle-cropped with Glide. Without one, the app icon for
                // packageName is used, and the icon is cleared when neither exists so a recycled
                // row does not keep another item's image.
                notiItem.largeIcon?.let {
                    Glide.with(view.context)
                        .load(it)
                        .apply(RequestOptions().circleCrop())
                        .into(view.iv_icon)
                } ?: run {
                    AppIconUtil.getAppIcon(view.context, notiItem.packageName)?.let {
                        view.iv_icon.setImageDrawable(it)
                    } ?: run {
                        view.iv_icon.setImageDrawable(null)
                    }
                }
                view.tv_title.text = notiItem.title
                view.tv_text.maxLines = 100
                view.tv_text.text = notiItem.text
                DateFormatter.applyTextStyle(
                    view.context,
                    notiItem.appName,
                    view.tv_text
                )
                // The picture view is hidden when there is no picture, so a recycled row does not
                // show a stale image.
                notiItem.picture?.let {
                    Glide.with(view.context)
                        .load(it)
                        .into(view.iv_picture)
                    view.iv_picture.visibility = View.VISIBLE
                } ?: run {
                    view.iv_picture.visibility = View.GONE
                }
                val isFavorite = notiItem.isFavorite
                view.iv_favorite.setImageResource(
                    if (isFavorite) R.drawable.btn_favorite_on else R.drawable.btn_favorite_off
                )
                view.iv_favorite.visibility = View.VISIBLE
                // All listeners are rebound on every bind because rows are recycled. In selection
                // mode, long presses and the favorite button are disabled, and taps on the text,
                // the row or the card all toggle selection.
                if (selectionMode) {
                    view.check_box.isChecked = selectAll
                    view.check_box.visibility = View.VISIBLE
                    // The checked state comes from selectedItems, so it survives scrolling and
                    // rebinding.
                    view.check_box.isChecked = getSelectedItems().contains(notiItem)
                    view.check_box.setOnClickListener {
                        onCheckBoxClick(viewHolder, notiItem, it)
                    }
                    view.tv_text.setOnClickListener {
                        onTextToggle(view, viewHolder, notiItem, it)
                    }
                    view.setOnClickListener {
                        onRowToggle(view, viewHolder, notiItem, it)
                    }
                    view.cl_msg_container.setOnClickListener {
                        onCardToggle(view, viewHolder, notiItem, it)
                    }
                    view.setOnLongClickListener(null)
                    view.tv_text.setOnLongClickListener(null)
                    view.cl_msg_container.setOnLongClickListener(null)
                    view.iv_favorite.setOnClickListener(null)
                } else {
                    view.check_box.visibility = View.GONE
                    view.tv_text.setOnClickListener {
                        onTextClick(notiItem, isFavorite, it)
                    }
                    view.cl_msg_container.setOnClickListener {
                        onCardClick(notiItem, isFavorite, it)
                    }
                    view.setOnLongClickListener {
                        onRowLongClick(notiItem, it)
                    }
                    view.cl_msg_container.setOnLongClickListener {
                        onCardLongClick(notiItem, it)
                    }
                    view.tv_text.setOnLongClickListener {
                        onTextLongClick(notiItem, it)
                    }
                    view.iv_favorite.setOnClickListener {
                        onFavoriteClick(view, notiItem, it)
                    }
                }
                // A row that starts a new day shows that day's label above it.
                if (dateHeaders.containsKey(actualPosition)) {
                    view.tv_header.text = dateHeaders[actualPosition]
                    view.tv_header.visibility = View.VISIBLE
                    // On rows that show a date header, the check box top margin is 24dp in
                    // selection mode and 0 otherwise. Rows without one always get 0.
                    val layoutParams = view.check_box.layoutParams as RelativeLayout.LayoutParams
                    layoutParams.topMargin = if (selectionMode) {
                        AppIconUtil.dpToPx(view.context, 24)
                    } else {
                        AppIconUtil.dpToPx(view.context, 0)
                    }
                    view.check_box.layoutParams = layoutParams
                } else {
                    view.tv_header.visibility = View.GONE
                    // Rows without a header reset the margin, because a recycled view may still
                    // carry the 24dp margin from a header row.
                    view.check_box.layoutParams = (view.check_box.layoutParams as RelativeLayout.LayoutParams).apply { topMargin = 0 }
                }
            }
        } else if (viewHolder is SearchHeaderViewHolder) {
            // The count is notiItems.size, which also counts any null loading entries.
            val headerTextView = viewHolder.itemView.findViewById<TextView>(R.id.tv_header)
            val resultCount = notiItems.size
            headerTextView.text = String.format(
                context.getString(R.string.STR_count_search_result),
                resultCount
            )
        }
    }

    fun setOnCheckboxClickListener(onCheckboxClickListener: ResultCallback) {
        this.onCheckboxClickListener = onCheckboxClickListener
    }

    fun setOnLoadMoreListener(onLoadMoreListener: ActionCallback) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    /**
     * Each view type inflates its own layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == typeItem) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_item, parent, false)
            ItemViewHolder(itemView)
        } else if (viewType == typeSearchHeader) {
            val headerView = LayoutInflater.from(parent.context).inflate(R.layout.row_search_header, parent, false)
            SearchHeaderViewHolder(headerView)
        } else {
            val loadView = LayoutInflater.from(parent.context).inflate(R.layout.load_more, parent, false)
            LoadMoreViewHolder(loadView)
        }
    }

    /**
     * A CheckBox toggles itself when clicked, so only the selection list needs updating here.
     */
    private fun onCheckBoxClick(
        holder: RecyclerView.ViewHolder,
        item: NotiItem,
        view: View
    ) {
        toggleItemSelection(holder, item)
    }

    /**
     * The tap lands on the text rather than the box, so the box is flipped by hand before the
     * selection is updated from its new state.
     */
    private fun onTextToggle(
        itemView: View,
        holder: RecyclerView.ViewHolder,
        item: NotiItem,
        view: View
    ) {
        val checkBox = itemView.findViewById<CheckBox>(R.id.check_box)
        checkBox.isChecked = !checkBox.isChecked
        toggleItemSelection(holder, item)
    }

    /**
     * Same as onTextToggle, for taps on the row itself.
     */
    private fun onRowToggle(
        itemView: View,
        holder: RecyclerView.ViewHolder,
        item: NotiItem,
        view: View
    ) {
        val checkBox = itemView.findViewById<CheckBox>(R.id.check_box)
        checkBox.isChecked = !checkBox.isChecked
        toggleItemSelection(holder, item)
    }

    /**
     * Same as onTextToggle, for taps on the message card.
     */
    private fun onCardToggle(
        itemView: View,
        holder: RecyclerView.ViewHolder,
        item: NotiItem,
        view: View
    ) {
        val checkBox = itemView.findViewById<CheckBox>(R.id.check_box)
        checkBox.isChecked = !checkBox.isChecked
        toggleItemSelection(holder, item)
    }

    /**
     * The log label ends in " - SFI". The flag is inverted through NotificationHelper, and the
     * check below reads item.isFavorite after that call.
     */
    private fun onFavoriteClick(
        itemView: View,
        item: NotiItem,
        view: View
    ) {
        AnalyticsManager.getInstance().logEvent(itemView.context, "AppNameEvent", "AppName", "${item.appName} - SFI")
        NotificationHelper.updateNotiItemFlag(itemView.context, item, !item.isFavorite)

        // In a favorites-only list, the row is dropped when item.isFavorite is false after the update,
        // and the day labels are rebuilt. The whole list is then refreshed.
        if (!item.isFavorite && favoritesOnly) {
            notiItems.remove(item)
            // The !! requires that no null loading entry is in notiItems when a row is removed.
            dateHeaders = DateFormatter.sectionLabels(context, notiItems.map { it!!.date })
        }

        // The icon is set immediately from the updated flag, without waiting for the rebind.
        itemView.findViewById<ImageButton>(R.id.iv_favorite)
            .setImageResource(if (item.isFavorite) R.drawable.btn_favorite_on else R.drawable.btn_favorite_off)

        notifyDataSetChanged()
    }

    /**
     * Long-click handlers return true so the event is consumed and the plain click does not also
     * fire.
     */
    private fun onTextLongClick(item: NotiItem, view: View): Boolean {
        showItemMenu(item)
        return true
    }

    private fun onCardLongClick(item: NotiItem, view: View): Boolean {
        showItemMenu(item)
        return true
    }

    private fun onRowLongClick(item: NotiItem, view: View): Boolean {
        showItemMenu(item)
        return true
    }

    private fun onCardClick(item: NotiItem, isFavorite: Boolean, view: View) {
        openNotification(item, isFavorite)
    }

    private fun onTextClick(item: NotiItem, isFavorite: Boolean, view: View) {
        openNotification(item, isFavorite)
    }

    /**
     * The PendingIntent cached for item.id is tried first. If none is cached, the app's launch
     * intent is used. If the package has no launch intent, a toast names the app in upper case.
     */
    private fun openNotification(item: NotiItem, isFavorite: Boolean) {
        val intent = PendingIntentCache.getInstance().getPendingIntent(item.id)
        if (intent != null) {
            try {
                // If the intent cannot be sent, the exception is printed and nothing else happens.
                intent.send()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            val pm = context.packageManager
            val intent = pm.getLaunchIntentForPackage(item.packageName.orEmpty())
            if (intent != null) {
                // The analytics label records whether the item was a favorite (" - FCI") or not ("
                // - SCI").
                val eventAction = if (isFavorite) " - FCI" else " - SCI"
                AnalyticsManager.getInstance().logEvent(context, "AppNameEvent", "AppName", item.appName + eventAction)
                context.startActivity(intent)
            } else {
                val msg = context.getString(R.string.STR_toast_remove_app).format(item.appName?.toUpperCase())
                MessageUtil.showShortToast(context, msg)
            }
        }
    }

    /**
     * which is the index in the menuItems array built by showItemMenu: 0 copies, 1 shares and 2
     * deletes, so the two lists must stay in the same order.
     */
    private fun onMenuItemClicked(
        item: NotiItem,
        di: DialogInterface,
        which: Int
    ) {
        if (which == 0) {
            clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Only the body text is copied. Sharing sends the title and the text on separate
            // lines.
            val clip = ClipData.newPlainText("label", item.text)
            clipboardManager.setPrimaryClip(clip)
        } else if (which == 1) {
            AppIconUtil.shareText(context, "", "${item.title}\n${item.text}")
        } else if (which == 2) {
            // Removes the item from the shown list and from the repository, then rebuilds the day
            // labels and refreshes every row.
            notiItems.remove(item)
            NotificationRepository.getOrCreateInstance(context).deleteNoti(item)
            dateHeaders = DateFormatter.sectionLabels(context, notiItems.map { it!!.date })
            notifyDataSetChanged()
        }
    }

    /**
     * Opens a plain list dialog whose choices are handled by onMenuItemClicked.
     */
    private fun showItemMenu(item: NotiItem) {
        val menuItems = arrayOf(
            context.getString(R.string.STR_copy),
            context.getString(R.string.STR_share),
            context.getString(R.string.STR_delete)
        )

        val builder = AlertDialog.Builder(context)
        builder.setItems(menuItems) { di, which ->
            onMenuItemClicked(item, di, which)
        }
        builder.show()
    }

    /**
     * Returns the live list, not a copy, so callers see and can change the adapter's selection
     * directly.
     */
    fun getSelectedItems(): ArrayList<NotiItem?> = selectedItems

    fun getContext() = context

    /**
     * Runs after the check box has already changed. Its current state decides whether the item is
     * added to or removed from the selection.
     */
    private fun toggleItemSelection(holder: RecyclerView.ViewHolder, item: NotiItem) {
        if (holder is ItemViewHolder) {
            val itemView = holder.itemView
            if (itemView.findViewById<CheckBox>(R.id.check_box).isChecked) {
                getSelectedItems().add(item)
            } else {
                getSelectedItems().remove(item)
            }
            // Reports the new checked state together with item.packageName to the listener.
            onCheckboxClickListener.onResult(itemView.findViewById<CheckBox>(R.id.check_box).isChecked, item.packageName)
        }
    }

    // Positions are shifted by one when the search header row is shown
    private fun getItemAt(position: Int): NotiItem? {
        return if (hasSearchHeader) {
            // Returns null for the header position, which getItemViewType treats the same way as a
            // loading entry.
            if (position < 1) null else notiItems[position - 1]
        } else {
            notiItems[position]
        }
    }
}
