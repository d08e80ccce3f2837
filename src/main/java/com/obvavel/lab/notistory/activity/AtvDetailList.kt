/*
 * Reads the packageName and chatName extras, picks a toolbar title, and fills one list that
 * NotiListAdapter shares, so appending to it and notifying the adapter is how the screen changes.
 * Outside favorite mode, loadPage fetches the first batch and runs again whenever the adapter asks
 * for more. In favorite mode the starred items are added in one step instead. After every change,
 * showItems rebuilds the date labels for the whole list, redraws, and shows the empty view when
 * nothing is there.
 */
package com.obvavel.lab.notistory.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.adapter.NotiListAdapter
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.database.model.NotiItem
import com.obvavel.lab.notistory.util.AppIconUtil
import com.obvavel.lab.notistory.util.DateFormatter

/**
 * The notifications of one chat, newest first, in pages of 200; with packageName "favorite", the
 * starred ones of every app. Opening it marks the chat read.
 */
class AtvDetailList : AppCompatActivity() {
    private val favorite = "favorite"

    /**
     * Null when the extra is missing; the value "favorite" switches the screen to starred mode.
     */
    private var packageName: String? = null
    private var chatName: String? = null
    /**
     * This is the same list object the adapter holds. showItems dereferences every entry with !!,
     * so no entry may be null when it runs.
     */
    private val notiItems = ArrayList<NotiItem?>()
    private lateinit var adapter: NotiListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_detail_list)
        packageName = intent.getStringExtra("packageName")
        chatName = intent.getStringExtra("chatName")
        val favoritesOnly = favorite == packageName

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.top_btn_back)
        // Favorite mode uses the favorite label. A formal message, or a missing or empty chat
        // name, shows the app name. Any other case shows the chat name.
        supportActionBar?.title = when {
            favoritesOnly -> getString(R.string.STR_favorite)
            intent.getBooleanExtra("formalMessage", false) || chatName.isNullOrEmpty() ->
                AppIconUtil.getAppName(this, packageName)
            else -> chatName
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The empty map is only a starting value; showItems replaces it on every refresh.
        adapter = NotiListAdapter(this, notiItems, recyclerView, HashMap(), favoritesOnly, false)
        adapter.setOnLoadMoreListener { loadPage() }
        recyclerView.adapter = adapter

        val repository = NotificationRepository.getOrCreateInstance(this)
        if (favoritesOnly) {
            notiItems.addAll(repository.favoriteNotis)
            showItems()
        } else {
            loadPage()
            repository.markChatRead(packageName, chatName)
        }
    }

    private fun loadPage() {
        // The number of rows already shown is passed as the last argument, so each request depends
        // on how much has loaded so far.
        val page = NotificationRepository.getOrCreateInstance(this)
            .getNotisForChatBefore(packageName, chatName, notiItems.size)
        notiItems.addAll(page)
        showItems()
        // An empty batch skips resetLoading, so the adapter keeps the loading state it set when it
        // asked for more.
        if (page.isNotEmpty()) adapter.resetLoading()
    }

    private fun showItems() {
        // Labels are recomputed from every item's date on each refresh, not only for the new
        // batch.
        adapter.setDateHeaders(DateFormatter.sectionLabels(this, notiItems.map { it!!.date }))
        adapter.notifyDataSetChanged()
        findViewById<LinearLayout>(R.id.ll_no_data).visibility = if (notiItems.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
