/*
 * Shows recent searches in a RecyclerView beneath one header row. Position 0 is always the header
 * and list entries are shifted down by one, so both the item count and item lookup account for
 * that offset. Each item row shows the search text and its date. A tap on the row passes the text
 * to searchListener, and a tap on the delete button passes the whole item to deleteListener.
 * Either listener may be null, in which case the tap does nothing.
 */
package com.obvavel.lab.notistory.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.database.model.RecentSearchItem
import com.obvavel.lab.notistory.listener.RecentSearchCallback
import com.obvavel.lab.notistory.listener.StringCallback
import com.obvavel.lab.notistory.util.DateFormatter

class RecentSearchAdapter(context: Context, private val recentSearchList: ArrayList<RecentSearchItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These view type codes let onCreateViewHolder choose the layout; getItemViewType reports the
     * header only for position 0.
     */
    private val itemViewType = 1
    private val headerViewType = 0

    val context: Context = context
    var searchListener: StringCallback? = null
    var deleteListener: RecentSearchCallback? = null

    /**
     * An empty list still yields 1 so the header always shows; three searches give 4 rows.
     */
    override fun getItemCount(): Int {
        return recentSearchList.size + 1 // +1 : header
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            headerViewType
        } else {
            itemViewType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RecentSearchViewHolder) {
            // A position maps to list index minus one, so position 3 reads recentSearchList[2].
            // Position 0 holds a HeaderViewHolder, so this null guard is not normally reached.
            val item = getItemAt(position) ?: return

            // Listeners are reset on every bind so that a recycled row acts on the item it
            // currently shows.
            holder.itemView.setOnClickListener {
                view -> onSearchClicked(item, view)
            }
            holder.deleteButton.setOnClickListener {
                view -> onDeleteClicked(item, view)
            }
            holder.searchText.text = item.searchText
            holder.dateText.text = DateFormatter.format(item.date, "yyyy/MM/dd")
        } else if (holder is HeaderViewHolder) {
            holder.headerText.text = context.getString(R.string.STR_search_recent_list)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == headerViewType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_search_header, parent, false)
            HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_recent_search, parent,false)
            RecentSearchViewHolder(view)
        }
    }

    /**
     * Returns null for the header slot and for negative positions; a position past the list end is
     * not checked and throws.
     */
    private fun getItemAt(position : Int) : RecentSearchItem? {
        return if (position < 1) {
            null
        } else {
            recentSearchList[position - 1]
        }
    }

    private fun onSearchClicked(item: RecentSearchItem, view: View) {
        searchListener?.onText(item.searchText)
    }

    private fun onDeleteClicked(item:RecentSearchItem, view: View) {
        deleteListener?.onRecentSearch(item)
    }

    // View Holders

    inner class HeaderViewHolder (view: View) : RecyclerView.ViewHolder(view) {
        val headerText : TextView
        init {
            headerText = view.findViewById(R.id.tv_header)
        }
    }

    /**
     * Looks up the row's two text fields and its delete button once, when the holder is created.
     */
    inner class RecentSearchViewHolder (val view: View) : RecyclerView.ViewHolder(view) {
        val searchText: TextView
        val dateText: TextView
        val deleteButton: ImageButton
        init {
            searchText = view.findViewById(R.id.tv_search_text)
            dateText = view.findViewById(R.id.tv_date)
            deleteButton = view.findViewById(R.id.ib_delete)
        }
    }
}
