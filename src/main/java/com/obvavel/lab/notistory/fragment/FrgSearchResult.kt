/*
 * Finds its views in onCreateView and keeps them. showResult builds a whole new adapter on every
 * call, with date labels computed from the results, and shows the no-result text for an empty
 * list. A call made before the view exists does nothing.
 */
package com.obvavel.lab.notistory.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.adapter.NotiListAdapter
import com.obvavel.lab.notistory.database.model.NotiItem
import com.obvavel.lab.notistory.util.DateFormatter

/**
 * The results of a search, under a "N results" header row, with date section labels.
 */
class FrgSearchResult : Fragment() {
    private var recyclerView: RecyclerView? = null
    private var tvNoResult: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.frg_search_result, container, false)
        recyclerView = layout.findViewById(R.id.recycler_view)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        tvNoResult = layout.findViewById(R.id.tv_no_result)
        return layout
    }

    fun showResult(keyword: String, chatName: String, list: ArrayList<NotiItem>) {
        // Returns without effect before onCreateView has run.
        val recyclerView = recyclerView ?: return
        // Copies into the nullable element type the adapter takes, so the caller's list is not
        // shared with the adapter.
        val items = ArrayList<NotiItem?>(list)
        val headers = DateFormatter.sectionLabels(context, list.map { it.date })
        // Each call replaces the adapter instead of updating the current one.
        recyclerView.adapter = NotiListAdapter(requireContext(), items, recyclerView, headers, false, true)
        // Only the no-result text is toggled; the list stays visible.
        tvNoResult?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }
}
