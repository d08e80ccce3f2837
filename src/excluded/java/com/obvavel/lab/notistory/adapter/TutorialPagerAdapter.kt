/*
 * Drives a three-page tutorial pager in which each page is inflated from one slide layout and
 * filled from parallel resource arrays at the page's position. Every instantiateItem call makes
 * the new page the rootView and looks up its indicator buttons, so updateIndicators only touches
 * the page just built. Only the last page shows the start label. Tapping it logs an analytics
 * event, clears the first-run tutorial flag and finishes the host, which requires the context to
 * be an Activity.
 */
package com.obvavel.lab.notistory.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.util.AnalyticsManager
import com.obvavel.lab.notistory.util.AppSettings

class TutorialPagerAdapter() : PagerAdapter(), View.OnClickListener {

    // Arrays
    private val slideImages = arrayOf(R.drawable.tutorial_slide_01,
            R.drawable.tutorial_slide_02, R.drawable.tutorial_slide_03)
    private val slideBackgrounds = arrayOf(R.drawable.tutorial_background_01,
            R.drawable.tutorial_background_02, R.drawable.tutorial_background_03)
    private val slideTitles = arrayOf(R.string.str_tutorial_title_1,
            R.string.str_tutorial_title_2, R.string.str_tutorial_title_3)
    private val slideContents = arrayOf(R.string.str_tutorial_content_1,
            R.string.str_tutorial_content_2, R.string.str_tutorial_content_3)

    // References
    private lateinit var context:Context
    private lateinit var layoutInflater: LayoutInflater
    /**
     * Overwritten by every instantiateItem call, so it refers to the last page built, not
     * necessarily the one on screen.
     */
    private lateinit var rootView: View
    /**
     * Holds three buttons per page and is indexed by slide position in updateIndicators, so it
     * needs at least as many entries as slideImages.
     */
    private lateinit var indicators : Array<Button>

    /**
     * The no-argument primary constructor leaves context and layoutInflater uninitialised, so the
     * adapter must be built through this one or the first page build throws.
     */
    constructor(context: Context, layoutInflater: LayoutInflater) : this() {
        this.context = context
        this.layoutInflater = layoutInflater
    }

    /**
     * Enables only the dot matching position, so each page carries its own highlighted indicator;
     * for example, position 1 enables indicator 1 and disables 0 and 2.
     */
    private fun updateIndicators(position: Int) {
        if (slideImages.size > 0) {
            for (i : Int in 0..(slideImages.size - 1)) {
                if (i == position) {
                    indicators[i].isEnabled = true
                } else {
                    indicators[i].isEnabled = false
                }
            }
        }

        // With three slides only position 2 shows the start label; GONE on other pages removes it
        // from the layout entirely.
        if (position == (slideImages.size -1)) {
            rootView.findViewById<TextView>(R.id.tv_start).setOnClickListener(this)
            rootView.findViewById<TextView>(R.id.tv_start).visibility = View.VISIBLE
        } else {
            rootView.findViewById<TextView>(R.id.tv_start).visibility = View.GONE
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        return slideImages.size
    }

    @SuppressLint("InflateParams")
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The page is inflated without a parent and is added to the container explicitly further
        // down.
        rootView = layoutInflater.inflate(R.layout.atv_tutorial_slide, null)

        indicators = arrayOf(rootView.findViewById<Button>(R.id.indicator_0),
                rootView.findViewById<Button>(R.id.indicator_1),
                rootView.findViewById<Button>(R.id.indicator_2))

        rootView.findViewById<RelativeLayout>(R.id.rl_tutorial).setBackgroundResource(slideBackgrounds[position])

        rootView.findViewById<TextView>(R.id.tv_title).text = context.getString(slideTitles[position])
        rootView.findViewById<TextView>(R.id.tv_content).text = context.getString(slideContents[position])

        updateIndicators(position)

        // Glide loads the slide image into this page's ImageView without blocking page creation.
        var requestManager : RequestBuilder<Drawable> = Glide.with(context).load(slideImages[position])
        requestManager.into(rootView.findViewById<ImageView>(R.id.iv_image))

        container.addView(rootView)

        return rootView
    }

    /**
     * An identity check is enough because instantiateItem returns the page view itself as the key
     * object.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun onClick(view: View) {
        if (view.id == R.id.tv_start) {
            AnalyticsManager.getInstance().logEvent(context, "NotiEvent", "Value", "Tuto ClickStart")

            // Marks the tutorial as no longer first before closing; the cast below throws if the
            // adapter was built with a non-Activity context.
            val settings: AppSettings = AppSettings()
            settings.setIsTutorialFirst(context, false)
            (context as Activity).finish()
        }
    }
}
