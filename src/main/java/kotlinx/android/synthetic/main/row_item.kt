// The views of row_item by id, as the retired kotlin-android-extensions plugin gave them.
package kotlinx.android.synthetic.main.row_item.view

import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.obvavel.lab.notistory.R

/**
 * View receivers search only that view's subtree, so call these on the inflated row. Each access
 * repeats the search, so a holder that keeps the results saves work when binding often.
 */
val View.tv_header: TextView get() = findViewById(R.id.tv_header)
val View.tv_date: TextView get() = findViewById(R.id.tv_date)
val View.iv_icon: ImageView get() = findViewById(R.id.iv_icon)
val View.tv_title: TextView get() = findViewById(R.id.tv_title)
val View.tv_text: TextView get() = findViewById(R.id.tv_text)
val View.iv_picture: ImageView get() = findViewById(R.id.iv_picture)
/**
 * An ImageButton is also an ImageView, so image-setting code works on it.
 */
val View.iv_favorite: ImageButton get() = findViewById(R.id.iv_favorite)
val View.check_box: CheckBox get() = findViewById(R.id.check_box)
val View.cl_msg_container: View get() = findViewById(R.id.cl_msg_container)
