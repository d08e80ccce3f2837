/*
 * Robolectric tests of AtvSearch over three recorded notis from two apps. start launches the
 * screen with string extras that choose the scope, packageName (where "favorite" means starred
 * only) and an initial keyword, and search types into the box and presses the button. Results and
 * recent searches are read from the RecyclerViews inside FrgSearchResult and RecentSearchFragment,
 * where child 0 is a header row. Each step settles 200 ms of main-looper time so database work and
 * list layout are done before reading.
 */
package com.obvavel.lab.notistory

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvavel.lab.notistory.activity.AtvSearch
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.fragment.FrgSearchResult
import com.obvavel.lab.notistory.fragment.RecentSearchFragment
import com.obvavel.lab.notistory.util.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchTest : AppTestCase() {
    private val app = RuntimeEnvironment.getApplication()
    private val repository get() = NotificationRepository.getOrCreateInstance(app)

    @Before
    fun recordTwoApps() {
        TestSupport.record("com.chat.app", "Alice", "lunch at noon", "Room", 1_000)
        TestSupport.record("com.chat.app", "Bob", "see you", "Room", 2_000)
        TestSupport.record("com.mail.app", "Invoice", "lunch receipt", "Inbox", 3_000)
    }

    private fun start(vararg extras: Pair<String, String>): AtvSearch {
        val intent = Intent(app, AtvSearch::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        val search = Robolectric.buildActivity(AtvSearch::class.java, intent).setup().get()
        TestSupport.settle(200)
        return search
    }

    private fun search(activity: AtvSearch, text: String) {
        activity.findViewById<EditText>(R.id.et_search).setText(text)
        activity.findViewById<ImageButton>(R.id.btn_search).performClick()
        TestSupport.settle(200)
    }

    /**
     * single() fails unless exactly one fragment of that type is attached.
     */
    private fun fragmentList(activity: AtvSearch, type: Class<*>): RecyclerView =
        activity.supportFragmentManager.fragments.single { type.isInstance(it) }.requireView().findViewById(R.id.recycler_view)

    /** The texts of the rows below the list's header row. */
    private fun rowTexts(list: RecyclerView, id: Int) =
        (1 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }

    private fun header(list: RecyclerView) = list.getChildAt(0).findViewById<TextView>(R.id.tv_header).text.toString()

    @Test
    fun searchShowsMatchesWithCountAndIsKeptAsRecent() {
        // Scoped to com.chat.app, "lunch" matches only Alice's noti, so the header count is 1.
        val activity = start("simpleName" to "AtvMain", "packageName" to "com.chat.app")
        search(activity, "lunch")
        val results = fragmentList(activity, FrgSearchResult::class.java)
        assertEquals(String.format(app.getString(R.string.STR_count_search_result), 1), header(results))
        assertEquals(listOf("lunch at noon"), rowTexts(results, R.id.tv_text))
        assertEquals(listOf("lunch"), repository.recentSearches.map { it.searchText })

        // A fresh screen with no extras shows the saved search in its recent list.
        val recent = fragmentList(start(), RecentSearchFragment::class.java)
        assertEquals(listOf("lunch"), rowTexts(recent, R.id.tv_search_text))

        // A second search on the same screen replaces the earlier results.
        search(activity, "see")
        assertEquals(listOf("see you"), rowTexts(fragmentList(activity, FrgSearchResult::class.java), R.id.tv_text))
    }

    @Test
    fun withoutPackageSearchCoversEveryAppAndAppNames() {
        val activity = start("keyword" to "lunch")
        // With no package the search covers both apps, newest first: the invoice at 3000 comes
        // before Alice at 1000.
        assertEquals(listOf("lunch receipt", "lunch at noon"), rowTexts(fragmentList(activity, FrgSearchResult::class.java), R.id.tv_text))
        // record sets appName to the second part of the package, "mail", and the uppercase "MAIL"
        // still matches it.
        assertEquals(listOf("com.mail.app"), repository.searchNotis("", null, "MAIL", false).map { it.packageName })
    }

    @Test
    fun favoriteSearchCoversStarredOnly() {
        val starred = repository.getRecentNotisForChat("com.chat.app", "Room").single { it.title == "Alice" }
        // Stars Alice's noti, so the "favorite" scope finds only that one lunch match.
        NotificationHelper.updateNotiItemFlag(app, starred, true)
        val activity = start("packageName" to "favorite", "keyword" to "lunch")
        assertEquals(listOf("lunch at noon"), rowTexts(fragmentList(activity, FrgSearchResult::class.java), R.id.tv_text))
    }

    @Test
    fun recentEntrySearchesAgainAndItsDeleteButtonRemovesIt() {
        search(start(), "see")
        search(start(), "lunch")
        val activity = start()
        val recent = fragmentList(activity, RecentSearchFragment::class.java)
        // Recent searches are listed newest first.
        assertEquals(listOf("lunch", "see"), rowTexts(recent, R.id.tv_search_text))

        // Child 2 is the "see" row (0 is the header, 1 is "lunch"); clicking it fills the box,
        // runs the search again and moves "see" to the front.
        recent.getChildAt(2).performClick()
        TestSupport.settle(200)
        assertEquals("see", activity.findViewById<EditText>(R.id.et_search).text.toString())
        assertEquals(listOf("see you"), rowTexts(fragmentList(activity, FrgSearchResult::class.java), R.id.tv_text))
        assertEquals(listOf("see", "lunch"), repository.recentSearches.map { it.searchText })

        // Deleting the row at child 1 removes "lunch" from the repository and from the list,
        // leaving "see".
        recent.getChildAt(1).findViewById<ImageButton>(R.id.ib_delete).performClick()
        TestSupport.settle()
        assertEquals(listOf("see"), repository.recentSearches.map { it.searchText })
        assertEquals(listOf("see"), rowTexts(recent, R.id.tv_search_text))
    }

    @Test
    fun emptySearchChangesNothingAndClearShowsOnlyWithText() {
        val activity = start()
        val clear = activity.findViewById<ImageButton>(R.id.btn_search_clear)
        assertEquals(View.GONE, clear.visibility)
        search(activity, "")
        // An empty search adds no results fragment and saves nothing as recent.
        assertTrue(activity.supportFragmentManager.fragments.none { it is FrgSearchResult })
        assertTrue(repository.recentSearches.isEmpty())

        activity.findViewById<EditText>(R.id.et_search).setText("x")
        // The clear button appears once the box has text, and clicking it hides the button again.
        assertEquals(View.VISIBLE, clear.visibility)
        clear.performClick()
        assertEquals(View.GONE, clear.visibility)
    }
}
