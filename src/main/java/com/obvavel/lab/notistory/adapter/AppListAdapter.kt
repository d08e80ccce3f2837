/*
 * Shows a list of app rows, each with an icon, a name and an on/off switch image. Rows are
 * recycled through a holder kept in the view tag, and each bind rewires the switch's click to the
 * row's current item. Tapping the switch flips the item's isSelected flag in place, swaps the
 * image and passes the item to the toggle listener, so the shared list itself carries the
 * selection state.
 */
package com.obvavel.lab.notistory.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.database.model.AppItem

import de.hdodenhof.circleimageview.CircleImageView

class AppListAdapter() : BaseAdapter(){

    interface OnAppToggleListener {
        fun onToggle(item: AppItem)
    }

    private lateinit var context: Context
    /**
     * The caller's list is kept by reference, so clear() and toggles change it directly; clear()
     * does not notify observers itself.
     */
    private lateinit var appItemList: ArrayList<AppItem>
    private lateinit var layoutInflater: LayoutInflater
    /**
     * Must be set through setOnAppToggleListener before any toggle is tapped, or the lateinit
     * access throws.
     */
    private lateinit var toggleListener: OnAppToggleListener

    /**
     * Caches a row's child views so that recycled rows skip the lookups.
     */
    inner class AppViewHolder {
        lateinit var appIcon: ImageView
        lateinit var appName: TextView
        lateinit var appCheck: ImageView
    }

    constructor(context: Context, appItemList: ArrayList<AppItem>) : this () {
        this.context = context
        this.layoutInflater = LayoutInflater.from(context)
        this.appItemList = appItemList

    }

    /**
     * Taps from anything other than an ImageView are ignored. The image is swapped here because
     * the list is not re-rendered on a toggle, and the listener receives the item after its flag
     * has changed.
     */
    private fun onToggleClicked(item: AppItem, view: View) {
        if (view is ImageView) {
            if (item.isSelected) {
                item.isSelected = false
                view.setImageResource(R.drawable.switch_off)
            } else {
                item.isSelected = true
                view.setImageResource(R.drawable.switch_on)
            }
            toggleListener.onToggle(item)
        }
    }

    fun clear() {
        appItemList.clear()
    }

    fun setOnAppToggleListener(listener: OnAppToggleListener) {
        toggleListener = listener
    }

    override fun getCount(): Int {
        return appItemList.size
    }

    override fun getItem(position: Int): Any {
        return appItemList.get(position)
    }

    /**
     * The item's count field serves as the row id, so ids are only distinct when counts are.
     */
    override fun getItemId(position: Int): Long {
        return appItemList.get(position).count.toLong()
    }

    @SuppressLint("ViewHolder", "InflateParams")
    override fun getView(position: Int, cView: View?, parent: ViewGroup?): View {
        var view = cView
        val viewHolder: AppViewHolder

        // A null convertView means a fresh row, which gets a new layout and holder; otherwise the
        // holder saved in the tag is reused.
        if (view == null) {
            viewHolder = AppViewHolder()

            view = layoutInflater.inflate(R.layout.row_app, null)
            viewHolder.appIcon = view.findViewById<CircleImageView>(R.id.iv_app_icon)
            viewHolder.appName = view.findViewById(R.id.tv_app_name)
            viewHolder.appCheck = view.findViewById(R.id.iv_app_check)

            view.tag = viewHolder
        } else {
            viewHolder = view.tag as AppViewHolder
        }

        val item = appItemList.get(position)

        viewHolder.appIcon.setImageDrawable(item.icon)
        viewHolder.appName.text = item.appName

        // Both branches set the image, because a recycled row would otherwise keep the previous
        // item's switch state.
        if (item.isSelected) {
            viewHolder.appCheck.setImageResource(R.drawable.switch_on)
        } else {
            viewHolder.appCheck.setImageResource(R.drawable.switch_off)
        }
        // The listener is replaced on every bind so that a recycled row toggles the item it now
        // shows, not the one it first showed.
        viewHolder.appCheck.setOnClickListener {
            view:View -> onToggleClicked(item, view)
        }

        return view
    }
}
