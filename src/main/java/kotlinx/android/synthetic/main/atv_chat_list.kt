// The views of atv_chat_list by id, as the retired kotlin-android-extensions plugin gave them.
package kotlinx.android.synthetic.main.atv_chat_list

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.ads.AdView
import com.obvavel.lab.notistory.R

/**
 * Each property calls findViewById on every access, with no caching. The non-null type makes
 * access throw when the current layout lacks the id.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.btn_formal_message: Button get() = findViewById(R.id.btn_formal_message)
/**
 * AdView is looked up like any other view; loading ads is left to the caller.
 */
val Activity.ad_view: AdView get() = findViewById(R.id.ad_view)
val Activity.ll_no_data: LinearLayout get() = findViewById(R.id.ll_no_data)
val Activity.pb_load_more: ProgressBar get() = findViewById(R.id.pb_load_more)
val Activity.swipe_refresh_layout: SwipeRefreshLayout get() = findViewById(R.id.swipe_refresh_layout)
val Activity.recycler_view: RecyclerView get() = findViewById(R.id.recycler_view)
val Activity.rl_select_all: RelativeLayout get() = findViewById(R.id.rl_select_all)
val Activity.cb_select_all: CheckBox get() = findViewById(R.id.cb_select_all)
val Activity.tv_select_count: TextView get() = findViewById(R.id.tv_select_count)
/**
 * rl_delete_button is typed View, so only View members are reachable without a cast.
 */
val Activity.rl_delete_button: View get() = findViewById(R.id.rl_delete_button)
val Activity.btn_cancel: Button get() = findViewById(R.id.btn_cancel)
/**
 * The lookup goes by id only, so on an activity showing another layout with the same id it returns
 * that layout's view.
 */
val Activity.btn_delete: Button get() = findViewById(R.id.btn_delete)
