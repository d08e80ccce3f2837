/*
 * Runs a notification search screen. At start a recent-search fragment is added to the shared
 * container, and every search trigger ends in search(): the search button, the keyboard search
 * action, a recent entry picked through onText, and a keyword extra at launch. search() reads the
 * text box, queries NotificationRepository, adds the result fragment on top of the recent list in
 * the same container, and saves the keyword as a recent search. Calls into either fragment are
 * posted 100 ms later, so they run after the add transaction has been committed.
 */
package com.obvavel.lab.notistory.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.database.model.NotiItem
import com.obvavel.lab.notistory.database.model.RecentSearchItem
import com.obvavel.lab.notistory.fragment.FrgSearchResult
import com.obvavel.lab.notistory.fragment.RecentSearchFragment
import com.obvavel.lab.notistory.listener.StringCallback
import com.obvavel.lab.notistory.util.AnalyticsManager
import com.obvavel.lab.notistory.util.CommonUtil
import java.util.ArrayList

class AtvSearch : AppCompatActivity(), View.OnClickListener, TextView.OnEditorActionListener, StringCallback {
    private val frgSearchRecentList: RecentSearchFragment = RecentSearchFragment()
    private val frgSearchResult: FrgSearchResult = FrgSearchResult()
    private var callActivity: String? = null
    private var packageName: String? = null
    private var chatName: String? = null
    /**
     * One watcher is kept for the activity's lifetime and is attached once in setListener.
     */
    private val searchTextWatcher = SearchTextWatcher()

    private inner class SearchTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // This only shows the clear button. Hiding it is left to afterTextChanged, so the two
            // callbacks together keep the button visible exactly while the box holds text.
            if (s.toString().isNotEmpty()) {
                findViewById<ImageButton>(R.id.btn_search_clear).visibility = View.VISIBLE
            }
        }

        override fun afterTextChanged(editable: Editable?) {
            if (editable.toString().isEmpty()) {
                findViewById<ImageButton>(R.id.btn_search_clear).visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_search)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        AnalyticsManager.getInstance().logEvent(applicationContext, "NotiEvent", "Value", "Search Show")

        // The extras are all optional. packageName and chatName narrow the query, and a
        // packageName of "favorite" switches the query to favorites (see search).
        callActivity = intent.getStringExtra("simpleName")
        packageName = intent.getStringExtra("packageName")
        chatName = intent.getStringExtra("chatName")
        val keyword = intent.getStringExtra("keyword")
        setListener()
        // No back stack is used, so Back closes the activity instead of removing the recent list.
        addFragment(supportFragmentManager, frgSearchRecentList, false)
        // Registers this activity as the fragment's StringCallback, so choosing a recent entry
        // comes back through onText.
        Handler().postDelayed({ loadRecentSearches(this@AtvSearch) }, 100)
        // A launch keyword takes the same path as a picked recent entry: it fills the box and
        // searches at once.
        if (!keyword.isNullOrEmpty()) {
            onText(keyword)
        }

        // The text box only takes focus when the activity was opened from AtvMain.
        if (!callActivity.isNullOrEmpty() && AtvMain::class.java.simpleName == callActivity) {
            findViewById<EditText>(R.id.et_search).requestFocus()
        }
    }

    private fun setListener() {
        findViewById<ImageButton>(R.id.btn_search).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btn_search_clear).setOnClickListener(this)
        findViewById<EditText>(R.id.et_search).addTextChangedListener(searchTextWatcher)
        findViewById<EditText>(R.id.et_search).setOnEditorActionListener(this)
    }

    override fun onDestroy() {
        AnalyticsManager.getInstance().logEvent(applicationContext, "NotiEvent", "Value", "Search Close")
        super.onDestroy()
    }

    /**
     * Both fragments go into ll_search_container, so the result fragment lies over the recent
     * list. Any exception is printed and swallowed, which leaves the screen as it was.
     */
    private fun addFragment(fm: FragmentManager, fragment: Fragment, isBackStack: Boolean) {
        try {
            val ft = fm.beginTransaction()
            ft.add(R.id.ll_search_container, fragment)
            if (isBackStack) {
                ft.addToBackStack(null)
            }
            ft.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadRecentSearches(reference: AtvSearch) {
        reference.frgSearchRecentList.setSearchListener(reference)
    }

    private fun search() {
        val keyword = findViewById<EditText>(R.id.et_search).text.toString()
        if (keyword.isEmpty()) {
            return
        }

        AnalyticsManager.getInstance().logEvent(applicationContext, "SearchEvent", "SearchName", "$keyword - SN")

        // With packageName "favorite", pack is "" and the favorite flag is true. With "com.app",
        // pack is "com.app" and the flag is false. With no extra, pack is null and the flag is
        // false.
        val pack = if ("favorite" == packageName) "" else packageName
        val list = NotificationRepository.getOrCreateInstance(this)
            .searchNotis(pack, chatName, keyword, "favorite" == packageName)

        // The background changes only when there are hits. An empty list still shows the result
        // fragment.
        if (list.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.ll_container).setBackgroundColor(resources.getColor(R.color.detail_background, null))
            findViewById<EditText>(R.id.et_search).setBackgroundResource(R.drawable.shape_ffffff_rectangle)
        }

        // The isAdded check keeps repeated searches from adding the same fragment twice, so later
        // searches reuse it.
        if (!frgSearchResult.isAdded) addFragment(supportFragmentManager, frgSearchResult, false)
        // keyword and list are captured now, so later edits to the box don't change what is shown.
        Handler().postDelayed({ showSearchResult(this, keyword, list) }, 100)

        // Every non-empty search is stored, including searches that came from the recent list,
        // stamped with epoch milliseconds.
        val item = RecentSearchItem()
        item.date = System.currentTimeMillis()
        item.searchText = keyword
        NotificationRepository.getOrCreateInstance(this).saveRecentSearch(item)

        findViewById<RelativeLayout>(R.id.rl_edit_text).isFocusable = true
        findViewById<RelativeLayout>(R.id.rl_edit_text).isFocusableInTouchMode = true
        CommonUtil.toggleKeyboard(findViewById<EditText>(R.id.et_search), true)
    }

    private fun showSearchResult(reference: AtvSearch, keyword: String, list: ArrayList<NotiItem>) {
        reference.frgSearchResult.showResult(keyword, "", list)
    }

    /**
     * setText also fires the watcher, so the clear button appears before the search runs.
     */
    override fun onText(text: String) {
        findViewById<EditText>(R.id.et_search).setText(text)
        search()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_search -> {
                search()
            }
            R.id.btn_search_clear -> {
                // Clearing makes the text empty, and the watcher's afterTextChanged then hides the
                // clear button.
                findViewById<EditText>(R.id.et_search).text.clear()
            }
        }
    }

    /**
     * Only the search action on et_search runs a search. Returning true for every action marks it
     * handled, so the editor's default handling never runs.
     */
    override fun onEditorAction(tv: TextView, id: Int, e: KeyEvent?): Boolean {
        if (tv.id == R.id.et_search) {
            if (id == EditorInfo.IME_ACTION_SEARCH) {
                search()
                // Posting to the view runs this after search() has finished, including its own
                // keyboard toggle.
                findViewById<EditText>(R.id.et_search).post { showKeyboard(this) }
            }
        }
        return true
    }

    private fun showKeyboard(reference: AtvSearch) {
        CommonUtil.toggleKeyboard(reference.findViewById(R.id.et_search), true)
    }
}
