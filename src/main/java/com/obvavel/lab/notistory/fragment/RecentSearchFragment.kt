/*
 * Shows the stored recent searches and lets the user delete them one by one. onCreate copies the
 * repository's recent searches into a local list, and onCreateView hands that list to
 * RecentSearchAdapter and shows a no-data text when it is empty. The adapter calls onRecentSearch
 * as its deleteListener, and this removes the entry from both the repository and the local list.
 */
package com.obvavel.lab.notistory.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.adapter.RecentSearchAdapter
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.database.model.RecentSearchItem
import com.obvavel.lab.notistory.listener.RecentSearchCallback
import com.obvavel.lab.notistory.listener.StringCallback

class RecentSearchFragment : Fragment(), RecentSearchCallback {

    /**
     * Loaded once in onCreate. Later changes in the repository are not picked up while this
     * instance exists.
     */
    private var recentSearches = ArrayList<RecentSearchItem>()
    private lateinit var recentSearchListAdapter: RecentSearchAdapter

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvNoData: TextView

    fun onClear() {}

    /**
     * Works only after onCreateView, because the adapter is lateinit until then and calling
     * earlier throws.
     */
    fun setSearchListener(searchListener: StringCallback) {
        recentSearchListAdapter.searchListener = searchListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recentSearches.addAll(NotificationRepository.getOrCreateInstance(activity).recentSearches)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.frg_search_recent_list, container, false)

        recyclerView = layout.findViewById(R.id.recycler_view)
        tvNoData = layout.findViewById(R.id.tv_no_data)

        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.setHasFixedSize(false)

        recentSearchListAdapter = RecentSearchAdapter(activity as Context, recentSearches)
        recentSearchListAdapter.deleteListener = this
        recyclerView.adapter = recentSearchListAdapter

        // INVISIBLE hides the text but keeps its space in the layout.
        tvNoData.visibility = if (recentSearches.isEmpty()) View.VISIBLE else View.INVISIBLE

        return layout
    }

    /**
     * Deletes from the repository first and then removes the matching item from the local list by
     * equals. It does nothing while the fragment is detached.
     */
    override fun onRecentSearch(recentSearchItem: RecentSearchItem) {
        val activity = activity
        if (activity != null && isAdded) {
            NotificationRepository.getOrCreateInstance(activity).deleteRecentSearch(recentSearchItem)

            recentSearches.remove(recentSearchItem)
            recentSearchListAdapter.notifyDataSetChanged()
            recentSearchListAdapter.deleteListener = this
            recyclerView.adapter = recentSearchListAdapter

            // The no-data text is shown once the last entry is deleted.
            if (recentSearches.isEmpty()) tvNoData.visibility = View.VISIBLE
        }
    }
}
