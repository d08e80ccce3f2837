/*
 * Backs a RecyclerView of groups. Row 0 opens the full app list, and every other row opens that
 * group's app list and can be renamed in place, dragged into a new order or swiped for deletion.
 * selectedPosition names the one row in rename mode: setting it rebinds all rows, and
 * onBindViewHolder routes each row through applyEditMode, which swaps the row between display and
 * rename views. editMode is a separate flag that onMove raises after a drag. While it is set, row
 * clicks, the edit button and swipe deletion only show a save reminder until the host clears it
 * with setEditMode. Renames, deletions and app counts go through NotificationRepository, and order
 * changes are reported to the host through GroupOrderChangeListener.
 */
package com.obvavel.lab.notistory.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.activity.AtvAppList
import com.obvavel.lab.notistory.activity.AtvGroup
import com.obvavel.lab.notistory.activity.AtvGroupAppList
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.database.model.GroupItem
import com.obvavel.lab.notistory.helper.ItemTouchCallback
import com.obvavel.lab.notistory.util.AnalyticsManager
import com.obvavel.lab.notistory.util.CommonUtil
import com.obvavel.lab.notistory.util.DateFormatter
import com.obvavel.lab.notistory.util.MessageUtil
import java.util.Collections
import java.util.Locale

/**
 * Group list adapter: inline renaming, drag reordering and deletion of groups.
 * The first row always stands for all apps and cannot be edited or moved.
 */
class GroupAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchCallback.ItemMoveListener {

    /**
     * Receives the holder whose sort handle got an ACTION_DOWN, so the host can begin the drag.
     */
    interface DragStartListener {
        fun onStartDrag(viewHolder: GroupAdapter.GroupViewHolder)
    }

    /**
     * Called at the start of every applyEditMode call, so it fires on each bind of every row past
     * 0, with false for rows not being renamed.
     */
    interface ModeChangeListener {
        fun onModeChanged(editMode: Boolean)
    }

    /**
     * onMove always passes true together with the whole adapter list after each swap.
     */
    interface GroupOrderChangeListener {
        fun onOrderChanged(hasChange: Boolean, groupItems: ArrayList<GroupItem>)
    }

    /**
     * Holds one inflated row_group view; the adapter itself reads the row through itemView.
     */
    inner class GroupViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        private var view: View = item

        fun getView(): View {
            return view
        }
        fun setView(view: View) {
            this.view = view
        }
    }

    /**
     * Set only by the secondary constructor, and openGroupApps and onSwiped read it, so the
     * adapter must be built through that constructor.
     */
    private lateinit var context: Context
    /**
     * Held by reference, so onMove swaps the caller's own list. It must be non-null before the
     * RecyclerView asks for a count or binds a row, since both use !!.
     */
    private var groupItems: ArrayList<GroupItem>? = null
    private lateinit var dragStartListener: DragStartListener
    private var orderChangeListener: GroupOrderChangeListener? = null
    private var modeChangeListener: ModeChangeListener? = null
    /**
     * Raised by onMove after a drag and cleared only through setEditMode. While it is true, no row
     * enters rename mode and deletion is refused.
     */
    private var editMode: Boolean = false
    /**
     * Index of the row shown in rename mode, or -1 for none.
     */
    private var selectedPosition: Int = -1

    constructor(context: Context, groupItemList: ArrayList<GroupItem>, startDragListener: DragStartListener) : this() {
        this.context = context
        groupItems = groupItemList
        dragStartListener = startDragListener
    }

    /**
     * Triggers a full rebind, and onBindViewHolder opens rename mode only on the matching row. For
     * example, tapping edit on row 3 sets 3, so row 3 binds with true and every other row binds
     * with false.
     */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    /**
     * Stores the given list itself rather than a copy, then rebinds every row.
     */
    fun setGroupItems(groupItemList: ArrayList<GroupItem>) {
        this.groupItems = groupItemList
        notifyDataSetChanged()
    }

    fun setOrderChangeListener(listener: GroupOrderChangeListener) {
        orderChangeListener = listener
    }

    fun setModeChangeListener(listener: ModeChangeListener) {
        modeChangeListener = listener
    }

    /**
     * Does not rebind. Click handlers read isEditMode when they run, so they pick up the new value
     * without a refresh.
     */
    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
    }

    fun isEditMode(): Boolean {
        return editMode
    }

    /**
     * Switches one row between display and rename views. Entering rename mode removes the
     * container click, fills the field with the shown name and focuses it. Leaving it restores the
     * name, count and handles, and reinstalls the container click.
     */
    private fun applyEditMode(isEdit: Boolean, viewHolder: RecyclerView.ViewHolder) {
        modeChangeListener?.onModeChanged(isEdit)

        if (viewHolder is GroupAdapter.GroupViewHolder) {
            viewHolder.apply {
                val view = itemView
                if (isEdit) {
                    view.findViewById<TextView>(R.id.tv_group_name).visibility = View.GONE
                    view.findViewById<ImageButton>(R.id.ib_btn_edit).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.iv_sort).visibility = View.GONE
                    view.findViewById<TextView>(R.id.tv_group_app_count).visibility = View.GONE
                    view.findViewById<EditText>(R.id.et_input_group).visibility = View.VISIBLE
                    view.findViewById<Button>(R.id.btn_save).visibility = View.VISIBLE
                    view.findViewById<Button>(R.id.btn_cancel).visibility = View.VISIBLE
                    view.findViewById<ConstraintLayout>(R.id.cl_group_container).setOnClickListener(null)

                    // Taken from the name TextView that onBindViewHolder filled from the bound
                    // item.
                    val oldName = view.findViewById<TextView>(R.id.tv_group_name).text.toString()
                    view.findViewById<EditText>(R.id.et_input_group).setText(oldName)
                    // A rename by the done action left the field unfocusable; it takes input again.
                    view.findViewById<EditText>(R.id.et_input_group).isFocusableInTouchMode = true
                    // Deferred with post so focus, cursor and keyboard apply after the field has
                    // just been made visible. The cursor goes to the end, so "Work" gives
                    // selection 4.
                    view.findViewById<EditText>(R.id.et_input_group).post {
                        view.findViewById<EditText>(R.id.et_input_group).requestFocus()
                        view.findViewById<EditText>(R.id.et_input_group).setSelection(oldName.length)
                        CommonUtil.toggleKeyboard(view.findViewById<EditText>(R.id.et_input_group), false)
                    }
                    // Returning true consumes every editor action. Only DONE acts: a non-empty
                    // text renames, and an empty one shows a toast and puts focus and keyboard
                    // back.
                    view.findViewById<EditText>(R.id.et_input_group).setOnEditorActionListener { _, actionId, _ ->
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            val newName = view.findViewById<EditText>(R.id.et_input_group).text.toString()
                            if (newName.isNotEmpty()) {
                                view.findViewById<EditText>(R.id.et_input_group).isFocusable = false
                                // Looks up the item by the holder's current adapterPosition at the
                                // moment of the action, not by the position it was bound at.
                                renameGroup(viewHolder, groupItems!![viewHolder.adapterPosition], newName)
                            } else {
                                MessageUtil.showShortToast(view.context.applicationContext, view.context.getString(R.string.STR_keyword_no_data))
                                view.findViewById<EditText>(R.id.et_input_group).post {
                                    view.findViewById<EditText>(R.id.et_input_group).requestFocus()
                                    CommonUtil.toggleKeyboard(view.findViewById<EditText>(R.id.et_input_group), false)
                                }
                            }
                        }
                        true
                    }
                    // Caps input at 16 characters and adds the character filter from
                    // DateFormatter. These are set after the prefill text.
                    view.findViewById<EditText>(R.id.et_input_group).filters = arrayOf(DateFormatter.getLengthFilter(16), DateFormatter.getCharacterFilter())
                } else {
                    view.findViewById<TextView>(R.id.tv_group_name).visibility = View.VISIBLE
                    view.findViewById<ImageButton>(R.id.ib_btn_edit).visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.iv_sort).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.tv_group_app_count).visibility = View.VISIBLE
                    // Queries the repository for the group's app count on every display-mode bind,
                    // keyed by the group name.
                    val value = NotificationRepository.getOrCreateInstance(view.context).countGroupApps(
                        groupItems!![viewHolder.adapterPosition].name
                    )
                    view.findViewById<TextView>(R.id.tv_group_app_count).text = String.format(view.context.getString(R.string.STR_group_count_ms), value)

                    // Captured now, so the click opens the apps of the name this row had when it
                    // was bound.
                    val name = groupItems!![viewHolder.adapterPosition].name
                    view.findViewById<ConstraintLayout>(R.id.cl_group_container).setOnClickListener {
                        if (!isEditMode()) {
                            openGroupApps(name)
                        } else {
                            MessageUtil.showShortToast(view.context, view.context.getString(R.string.STR_group_save_toast))
                        }
                    }

                    view.findViewById<EditText>(R.id.et_input_group).visibility = View.GONE
                    view.findViewById<Button>(R.id.btn_save).visibility = View.GONE
                    view.findViewById<Button>(R.id.btn_cancel).visibility = View.GONE
                    // Called with true on leaving rename mode, and with false after focusing the
                    // field on entering it.
                    CommonUtil.toggleKeyboard(view.findViewById<EditText>(R.id.et_input_group), true)
                }
            }
        }
    }

    /**
     * Closes the row's rename views before validating, so a rejected name leaves the row showing
     * its old name. The duplicate check is case-insensitive and covers every group, including row
     * 0. For example, with "Work" and "Home", renaming Home to "work" matches Work, shows a toast
     * and saves nothing.
     */
    private fun renameGroup(viewHolder: RecyclerView.ViewHolder, groupItem: GroupItem?, newName: String) {
        applyEditMode(false, viewHolder)
        selectedPosition = -1

        val oldName = groupItem?.name?.lowercase(Locale.getDefault())
        val inputName = newName.lowercase(Locale.getDefault())

        // Names are compared lowercased with the default locale, so a new name that differs only
        // in case counts as unchanged and nothing is saved. The selection is cleared above either
        // way, so the row does not reopen for renaming on the next full refresh.
        if (oldName != inputName) {
            for (group in groupItems!!) {
                if (group.name?.lowercase(Locale.getDefault()) == inputName) {
                    MessageUtil.showShortToast(viewHolder.itemView.context, viewHolder.itemView.context.getString(R.string.STR_group_add_already_toast))
                    return
                }
            }

            // Runs before the item's name is overwritten on the next line, because it is given the
            // old name alongside the new one. The group itself is saved afterwards under the new
            // name.
            NotificationRepository.getOrCreateInstance(viewHolder.itemView.context).updateGroupAppName(groupItem?.name, newName)
            groupItem?.name = newName
            NotificationRepository.getOrCreateInstance(viewHolder.itemView.context).saveGroup(groupItem)
            notifyDataSetChanged()
        }
    }

    private fun openGroupApps(name: String?) {
        // The context must be an AtvGroup; the group list is opened for result with its request
        // code.
        val intent = Intent(context, AtvGroupAppList::class.java)
        // The group name travels to AtvGroupAppList as the "groupName" extra.
        intent.putExtra("groupName", name)
        (context as AtvGroup).startActivityForResult(intent, AtvGroup.REQUEST_CODE)
    }

    /**
     * Refuses any move into or out of row 0, so the all-apps row stays first. Only the two swapped
     * entries get their order set to their new indices. For example, dragging row 2 onto row 3
     * leaves order 2 and 3 on the swapped items, and every other order stays unchanged.
     */
    override fun onMove(fromPosition: Int, toPosition: Int): Boolean {
        selectedPosition = -1

        if (fromPosition == 0 || toPosition == 0) {
            return false
        }
        Collections.swap(groupItems, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)

        groupItems?.get(fromPosition)?.order = fromPosition
        groupItems?.get(toPosition)?.order = toPosition

        editMode = true
        orderChangeListener?.onOrderChanged(true, groupItems!!)

        return true
    }

    /**
     * All listeners are rebound on each bind because row views are recycled, and they capture this
     * bind's position and data.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val data = groupItems!![position]

        if (viewHolder is GroupAdapter.GroupViewHolder) {
            viewHolder.apply {
                val view = itemView
                view.findViewById<TextView>(R.id.tv_group_name).text = data.name

                // Row 0 gets no edit or sort handle and never passes through applyEditMode, so a
                // recycled row's rename views are put back to display mode here.
                if (position == 0) {
                    view.findViewById<ImageButton>(R.id.ib_btn_edit).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.iv_sort).visibility = View.GONE
                    view.findViewById<TextView>(R.id.tv_group_name).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.tv_group_app_count).visibility = View.VISIBLE
                    view.findViewById<EditText>(R.id.et_input_group).visibility = View.GONE
                    view.findViewById<Button>(R.id.btn_save).visibility = View.GONE
                    view.findViewById<Button>(R.id.btn_cancel).visibility = View.GONE
                    view.findViewById<TextView>(R.id.tv_group_app_count).text = view.context.getString(R.string.STR_group_all_ms)

                    view.findViewById<ConstraintLayout>(R.id.cl_group_container).setOnClickListener {
                        if (!isEditMode()) {
                            val intent = Intent(view.context, AtvAppList::class.java)
                            view.context.startActivity(intent)
                        } else {
                            MessageUtil.showShortToast(view.context, view.context.getString(R.string.STR_group_save_toast))
                        }
                    }

                } else {
                    view.findViewById<ConstraintLayout>(R.id.cl_group_container).setOnClickListener {
                        if (!isEditMode()) {
                            openGroupApps(data.name)
                        } else {
                            MessageUtil.showShortToast(view.context, view.context.getString(R.string.STR_group_save_toast))
                        }
                    }
                    // Opens rename mode only for the selected row while no drag changes are
                    // pending. With selectedPosition 2 and editMode false, row 2 gets true; once
                    // editMode is true, every row gets false.
                    applyEditMode(selectedPosition == position && !isEditMode(), viewHolder)
                }

                // Selecting a row rebinds the whole list, which also closes any other row's rename
                // views.
                view.findViewById<ImageButton>(R.id.ib_btn_edit).setOnClickListener {
                    if (!isEditMode()) {
                        setSelectedPosition(position)
                    } else {
                        MessageUtil.showShortToast(view.context, view.context.getString(R.string.STR_group_save_toast))
                    }
                }

                // Only ACTION_DOWN starts a drag and is consumed; all other touch events pass
                // through.
                view.findViewById<ImageView>(R.id.iv_sort).setOnTouchListener { _, motionEvent ->
                    if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                        dragStartListener.onStartDrag(viewHolder)
                        return@setOnTouchListener true
                    }
                    return@setOnTouchListener false
                }

                // Does the same as the DONE action, but renames the item captured at bind time. It
                // does not make the field unfocusable.
                view.findViewById<Button>(R.id.btn_save).setOnClickListener {
                    val newName = view.findViewById<EditText>(R.id.et_input_group).text.toString()

                    if (newName.isNotEmpty()) {
                        renameGroup(viewHolder, data, newName)
                    } else{
                        MessageUtil.showShortToast(view.context, view.context.getString(R.string.STR_keyword_no_data))
                    }
                }

                // Restores display mode and clears the selection without a rebind. Only one row
                // can be in rename mode, so no other row needs refreshing.
                view.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
                    applyEditMode(false, viewHolder)
                    view.findViewById<EditText>(R.id.et_input_group).setText("")
                    selectedPosition = -1
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Passes false because the RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_group, parent, false)
        return GroupViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Counts the all-apps entry at index 0 along with the groups.
        return groupItems!!.size
    }

    /**
     * While a drag reorder is pending, deletion is refused and a full rebind brings the swiped row
     * back into place. Otherwise a confirmation dialog decides what happens.
     */
    override fun onSwiped(position: Int) {
        if (editMode) {
            MessageUtil.showShortToast(context, context.getString(R.string.STR_group_save_toast))
            notifyDataSetChanged()
        } else {
            val util = MessageUtil()
            val alertDialog = util.buildDialog(
                context, -1,
                context.getString(R.string.STR_group_del_popup_title),
                context.getString(R.string.STR_group_del_popup_ms),
                false,
                *arrayOf(
                    context.getString(R.string.STR_delete),
                    context.getString(R.string.STR_btn_cancel)
                )
            ).create()

            // A transparent window background leaves only the dialog layout's own background
            // visible.
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // A button index of 1 deletes. Any other button only rebinds, which restores the
            // swiped row.
            util.setOnButtonClickListener { dialog, which ->
                if (which == 1) {
                    val deleteItem = groupItems!![position]
                    // Logs an analytics event that names the deleted group.
                    AnalyticsManager.getInstance().logEvent(context, "KeywordEvent", "KeywordName", deleteItem.name + " - GDN")
                    groupItems?.remove(deleteItem)
                    NotificationRepository.getOrCreateInstance(context).deleteGroup(deleteItem)
                    // Replaces the list with a fresh one from the repository, so the adapter stops
                    // holding the list the caller passed in.
                    groupItems = NotificationRepository.getOrCreateInstance(context).getAllGroups()
                }
                notifyDataSetChanged()
                dialog.dismiss()
            }
            alertDialog.show()
        }
    }
}
