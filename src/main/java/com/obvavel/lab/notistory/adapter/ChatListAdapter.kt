/*
 * Shows the list handed in by setItems (kept by reference), date labels keyed by adapter position,
 * and a list of selected chats. The scroll listener added in setRecyclerView requests more data:
 * it sets loading and showLoading, adds a trailing loading row, and calls the load-more callback.
 * loading stays true until the caller calls setLoading(false), so no second request fires
 * meanwhile. hideLoading removes the row. In delete mode, checkbox changes update the selection
 * and go to the ResultCallback. Otherwise a row click opens AtvDetailList for that chat.
 */
package com.obvavel.lab.notistory.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.activity.AtvDetailList
import com.obvavel.lab.notistory.database.model.ChatItem
import com.obvavel.lab.notistory.listener.ActionCallback
import com.obvavel.lab.notistory.listener.ResultCallback
import java.text.SimpleDateFormat

/**
 * The chat rooms of one app. A loading row follows the items while a further page loads; in delete
 * mode each row has a checkbox whose changes go to the callback.
 */
class ChatListAdapter(private var checkboxClickListener: ResultCallback) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Positions below items.size are chats; the one extra position after them is the loading row.
     */
    private val typeItem = 1
    private val typeLoading = 0
    /**
     * With 50 items, a last visible position of 47 triggers a request because 50 <= 47 + 3. A
     * position of 46 does not, because 50 > 49.
     */
    private val visibleThreshold = 3

    private var items = ArrayList<ChatItem>()
    private var headerDates = HashMap<Int, String>()
    /**
     * ChatItem does not override equals, so contains and remove match by identity. A chat reloaded
     * as a new object does not count as selected.
     */
    private val selectedItems = ArrayList<ChatItem>()
    private var deleteMode = false
    private var loading = false
    private var showLoading = false
    private var onLoadMoreListener: ActionCallback? = null

    inner class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view)
    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Keeps the reference without notifying; the caller must notify after changing it.
     */
    fun setItems(items: ArrayList<ChatItem>) {
        this.items = items
    }

    fun setHeaderDates(headerDates: HashMap<Int, String>) {
        this.headerDates = headerDates
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun hideLoading() {
        // Notifies only when the loading row was actually shown.
        if (showLoading) {
            showLoading = false
            notifyDataSetChanged()
        }
    }

    fun setCheckboxClickListener(listener: ResultCallback) {
        checkboxClickListener = listener
    }

    fun setOnLoadMoreListener(listener: ActionCallback) {
        onLoadMoreListener = listener
    }

    /**
     * Asks for the next page, with a loading row, once the list is scrolled near its end.
     */
    fun setRecyclerView(recyclerView: RecyclerView) {
        // With any other layout manager no listener is added, so more data is never requested.
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls count, and only while no request is pending.
                if (dy > 0 && !loading && layoutManager.itemCount <= layoutManager.findLastVisibleItemPosition() + visibleThreshold) {
                    loading = true
                    showLoading = true
                    // RecyclerView rejects adapter change notices while it is scrolling or
                    // computing a layout, so the refresh is posted to run afterwards.
                    recyclerView.post { notifyDataSetChanged() }
                    onLoadMoreListener?.onAction()
                }
            }
        })
    }

    fun setDeleteMode(deleteMode: Boolean) {
        this.deleteMode = deleteMode
        // Leaving delete mode drops the selection; entering it keeps whatever was selected.
        if (!deleteMode) selectedItems.clear()
        notifyDataSetChanged()
    }

    fun selectAll(select: Boolean) {
        selectedItems.clear()
        // Selects only the chats loaded so far and does not call the checkbox callback.
        if (select) selectedItems.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Returns the live list, which later checkbox changes keep modifying.
     */
    fun getSelectedItems(): ArrayList<ChatItem> = selectedItems

    override fun getItemCount(): Int = items.size + if (showLoading) 1 else 0

    override fun getItemViewType(position: Int): Int = if (position < items.size) typeItem else typeLoading

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == typeItem) {
            ChatViewHolder(inflater.inflate(R.layout.row_chat, parent, false))
        } else {
            LoadingViewHolder(inflater.inflate(R.layout.load_more, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The loading row has nothing to bind.
        if (holder !is ChatViewHolder) return
        val row = holder.itemView
        val chat = items[position]
        val context = row.context
        row.findViewById<TextView>(R.id.tv_chat_name).text = chat.chatName
        // Prefers the text of the in-memory latest notification and falls back to the stored
        // lastMessage when that notification or its text is null.
        row.findViewById<TextView>(R.id.tv_last_message).text = chat.latestNoti?.text ?: chat.lastMessage
        row.findViewById<TextView>(R.id.tv_date).text = formatTime(context, chat.date)
        row.findViewById<TextView>(R.id.tv_unread_count).apply {
            text = chat.unreadCount.toString()
            visibility = if (chat.unreadCount > 0) View.VISIBLE else View.GONE
        }
        row.findViewById<TextView>(R.id.tv_header).apply {
            text = headerDates[position]
            // A date header shows only at positions that have a key in the map.
            visibility = if (headerDates.containsKey(position)) View.VISIBLE else View.GONE
        }
        val checkBox = row.findViewById<CheckBox>(R.id.check_box)
        // Removing the old listener first keeps a recycled row's listener, which belongs to a
        // different chat, from firing while the state is set here.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.visibility = if (deleteMode) View.VISIBLE else View.GONE
        checkBox.isChecked = selectedItems.contains(chat)
        checkBox.setOnCheckedChangeListener { _, checked ->
            if (checked) selectedItems.add(chat) else selectedItems.remove(chat)
            checkboxClickListener.onResult(checked, chat)
        }
        row.setOnClickListener {
            if (deleteMode) {
                // Flipping the box fires the listener above, so a row click and a checkbox click
                // take the same path.
                checkBox.isChecked = !checkBox.isChecked
            } else {
                val intent = Intent(context, AtvDetailList::class.java)
                intent.putExtra("packageName", chat.packageName)
                intent.putExtra("chatName", chat.chatName)
                context.startActivity(intent)
            }
        }
    }

    /**
     * The time of day as the app list shows it: "AM 09 : 05", "PM 1 : 30", "PM 12 : 00".
     */
    private fun formatTime(context: android.content.Context, date: Long): String {
        // A zero or negative date shows an empty string.
        if (date <= 0L) return ""
        // Formats in the default locale and time zone; HH runs from 00 to 23.
        val parts = SimpleDateFormat("HH:mm").format(date).split(":")
        val hour = parts[0].toInt()
        return when {
            // Morning hours keep their two digits: 00:30 becomes the STR_am text followed by "00 :
            // 30". In the last branch, 23:45 becomes the STR_pm text followed by "11 : 45".
            hour < 12 -> context.getString(R.string.STR_am) + " " + parts[0] + " : " + parts[1]
            hour == 12 -> context.getString(R.string.STR_pm) + " 12 : " + parts[1]
            else -> context.getString(R.string.STR_pm) + " " + (hour - 12) + " : " + parts[1]
        }
    }
}
