// The views of atv_management by id, as the retired kotlin-android-extensions plugin gave them.
package kotlinx.android.synthetic.main.atv_management

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.obvavel.lab.notistory.R

/**
 * These extensions share names and the Activity receiver with those of atv_chat_list but sit in
 * another package. A file that imports both needs one set aliased or qualified.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.tv_btn_save: TextView get() = findViewById(R.id.tv_btn_save)
val Activity.tv_new_keyword: TextView get() = findViewById(R.id.tv_new_keyword)
/**
 * Each access repeats the lookup, so keep the EditText in a local when reading and writing it
 * several times.
 */
val Activity.et_input_item: EditText get() = findViewById(R.id.et_input_item)
val Activity.recycler_view: RecyclerView get() = findViewById(R.id.recycler_view)
val Activity.ll_ad_mob: LinearLayout get() = findViewById(R.id.ll_ad_mob)
val Activity.ll_new_item: LinearLayout get() = findViewById(R.id.ll_new_item)
/**
 * cl_input_item is typed View, so only View members are reachable without a cast.
 */
val Activity.cl_input_item: View get() = findViewById(R.id.cl_input_item)
val Activity.btn_save_cancel: Button get() = findViewById(R.id.btn_save_cancel)
val Activity.btn_save: Button get() = findViewById(R.id.btn_save)
val Activity.rl_select_all: RelativeLayout get() = findViewById(R.id.rl_select_all)
val Activity.cb_select_all: CheckBox get() = findViewById(R.id.cb_select_all)
val Activity.tv_select_count: TextView get() = findViewById(R.id.tv_select_count)
/**
 * Typed View, like the delete button of atv_chat_list.
 */
val Activity.rl_delete_button: View get() = findViewById(R.id.rl_delete_button)
val Activity.btn_cancel: Button get() = findViewById(R.id.btn_cancel)
val Activity.btn_delete: Button get() = findViewById(R.id.btn_delete)
