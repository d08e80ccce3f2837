/*
 * Manages a list of keyword rows that can be in one of three states: a normal row, a row in select
 * mode with a checkbox, or the one row whose keyword is being edited inline. The adapter holds the
 * state that decides which layout each row shows: selectMode, editingPosition and the checkedItems
 * set. Each change to this state is followed by notifyDataSetChanged, and the rebind redraws every
 * row from that state. The companion's handlers do the work for each click. They keep
 * VibrateKeywordCache, NotificationHelper and NotificationRepository in step with each
 * KeywordItem's keyword and its isVibrate flag.
 */
package com.obvavel.lab.notistory.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.activity.AtvSearch
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.database.model.KeywordItem
import com.obvavel.lab.notistory.listener.KeywordCallback
import com.obvavel.lab.notistory.listener.ResultCallback
import com.obvavel.lab.notistory.util.AnalyticsManager
import com.obvavel.lab.notistory.util.CommonUtil
import com.obvavel.lab.notistory.util.MessageUtil
import com.obvavel.lab.notistory.util.NotificationHelper
import com.obvavel.lab.notistory.util.VibrateKeywordCache

import kotlinx.android.synthetic.main.row_keyword.view.*

class KeywordAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, KeywordCallback {
    // Holds the items ticked in select mode. Rows add or remove themselves here, and setAllChecked
    // fills or empties it. Because it is a HashSet, ticking the same item twice still leaves a
    // single entry.
    private val checkedItems = HashSet<KeywordItem>()

    companion object {
        // Shared by every adapter instance. It is read only when an adapter is constructed, so a
        // change here affects only adapters created afterwards.
        private var defaultViewType = 0

        fun getDefaultViewType(): Int {
            return defaultViewType
        }

        fun setDefaultViewType(viewType: Int) {
            defaultViewType = viewType
        }

        // onRowClick: checkbox 클릭 이벤트
        private fun onRowClick(rowView: View, adapter: KeywordAdapter, keywordItem: KeywordItem, view:View){
            // A whole-row click does not toggle the checkbox itself, so this line flips it by
            // hand. The new state then decides whether the item is added to checkedItems or
            // removed.
            rowView.check_box.isChecked = !rowView.check_box.isChecked
            if(rowView.check_box.isChecked){
                adapter.checkedItems.add(keywordItem)
            }else{
                adapter.checkedItems.remove(keywordItem)
            }
            adapter.checkboxListener?.onResult(rowView.check_box.isChecked, keywordItem)
        }

        // onCheckboxClick: checkbox listener 클릭 - rowClick 함수와 함께 사용
        private fun onCheckboxClick(rowView: View, adapter: KeywordAdapter, keywordItem: KeywordItem, view:View){
            // The checkbox has already toggled itself when its click listener runs, so this method
            // only reads the new state.
            if(rowView.check_box.isChecked){
                adapter.checkedItems.add(keywordItem)
            }else{
                adapter.checkedItems.remove(keywordItem)
            }
            adapter.checkboxListener?.onResult(rowView.check_box.isChecked, keywordItem)
        }

        private fun onVibrateClick(keywordItem: KeywordItem, rowView: View, view: View) {
            // Turning vibration off takes effect at once, while turning it on needs the dialog's
            // confirmation. The toggle flips itself on click before this listener runs, so each
            // branch sets isChecked explicitly.
            if(keywordItem.isVibrate){
                AnalyticsManager.getInstance().logEvent(rowView.context, "KeywordEvent", "KeywordName", keywordItem.keyword + " - KVOFN")
                rowView.tb_vibrate.isChecked = !keywordItem.isVibrate
                rowView.tb_vibrate.setTextColor(
                    rowView.context.resources.getColor(
                        R.color.bluey_grey_two))
                keywordItem.isVibrate = !keywordItem.isVibrate
                // 키워드 진동 on/off 설정
                VibrateKeywordCache.getInstance().removeItem(keywordItem.keyword)
                NotificationHelper.updateKeywordVibrate(rowView.context, keywordItem, keywordItem.isVibrate)
                MessageUtil.showShortToast(rowView.context, rowView.context.getString(R.string.str_keyword_vibe_toast_release).format(keywordItem.keyword))
            } else {
                // This resets the self-toggled button to off while the dialog is open. It is
                // turned on only in onVibrateConfirm.
                rowView.tb_vibrate.isChecked = keywordItem.isVibrate
                AlertDialog.Builder(rowView.context)
                    .setTitle(rowView.context.getString(R.string.str_keyword_vibe_popup_title))
                    .setMessage(Html.fromHtml("${rowView.context.getString(R.string.str_keyword_vibe_popup_ms_1)}<br/><br/>${rowView.context.getString(R.string.str_keyword_vibe_popup_ms_2)}"))
                    .setPositiveButton(rowView.context.getString(R.string.STR_btn_confirm)) {
                            dialog, which -> onVibrateConfirm(rowView, keywordItem, dialog, which)

                    }
                    .setNegativeButton(rowView.context.getString(R.string.STR_btn_cancel)) {
                            dialog, which -> onVibrateCancel(dialog, which)
                    }
                    .show()
            }
        }

        private fun onVibrateConfirm(
            rowView: View,
            keywordItem: KeywordItem,
            dialog: DialogInterface,
            which: Int,
        ) {
            // The toggle, the text color (white), the item flag, the cache entry and the stored
            // setting all switch to "on" together. The toast formats the keyword into its string.
            AnalyticsManager.getInstance().logEvent(rowView.context, "KeywordEvent", "KeywordName", keywordItem.keyword + " - KVONN")
            rowView.tb_vibrate.isChecked = !keywordItem.isVibrate
            rowView.tb_vibrate.setTextColor(
                rowView.context.resources.getColor(
                    R.color.white))
            keywordItem.isVibrate = !keywordItem.isVibrate
            // 키워드 진동 on/off 설정
            VibrateKeywordCache.getInstance().addItem(keywordItem.keyword)
            NotificationHelper.updateKeywordVibrate(rowView.context, keywordItem, keywordItem.isVibrate)
            MessageUtil.showShortToast(rowView.context, rowView.context.getString(
                R.string.str_keyword_vibe_toast_set
            ).format(keywordItem.keyword))
            dialog.dismiss()
        }

        private fun onVibrateCancel(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        // Opens AtvSearch with the keyword in the "keyword" extra. NEW_TASK lets startActivity run
        // from a non-Activity context, and SINGLE_TOP reuses a search screen already on top.
        private fun onKeywordTextClick(rowView: View, item: KeywordItem, view: View) {
            // 키워드 검색 시 Analytics 이벤트 기록
            AnalyticsManager.getInstance().logEvent(rowView.context, "KeywordEvent", "KeywordName", item.keyword + " - SSN")

            val intent = Intent(rowView.context, AtvSearch::class.java)
            intent.putExtra("keyword", item.keyword)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            rowView.context.startActivity(intent)
        }

        // onUpdateClick: edit button 클릭 이벤트
        private fun onUpdateClick(rowView: View, adapter: KeywordAdapter, position: Int, view: View){
            // Starts the inline edit of this row. The keyword is taken out of the vibrate cache
            // while it is being edited. Cancel puts it back, and save adds the new text. Setting
            // editingPosition and then rebinding shows the input field, and focus is requested
            // after layout through post.
            rowView.tb_vibrate.visibility = View.GONE
            val keyword = rowView.tv_new_keyword.text.toString()
            if(keyword.isNotEmpty()) {
                // 키워드 진동 on/off 설정
                VibrateKeywordCache.getInstance().removeItem(keyword)
                adapter.editingPosition = position
                rowView.et_input_item.post{
                    rowView.et_input_item.requestFocus()
                    CommonUtil.toggleKeyboard(rowView.et_input_item,false)
                }
                adapter.notifyDataSetChanged()
                adapter.checkboxListener?.onCancel()
            }
        }

        // Only restores the normal views. The caller clears editingPosition and restores the
        // cache.
        private fun onEditCancel(rowView: View, view: View) {
            rowView.cl_input_item.visibility = View.GONE
            rowView.tv_new_keyword.visibility = View.VISIBLE
            rowView.btn_update.visibility = View.VISIBLE
            rowView.tb_vibrate.visibility = View.VISIBLE
        }

        // Empty input only shows a toast, and the row stays in edit mode. Otherwise the new text
        // replaces item.keyword and is saved through the repository. A vibrating keyword is cached
        // under its new text, while its old text was already removed when the edit began.
        private fun onEditSave(rowView: View, item: KeywordItem, adapter: KeywordAdapter, view: View) {
            val s = rowView.et_input_item.text.toString()
            if(s.isNotEmpty()){
                if(item.isVibrate)
                    VibrateKeywordCache.getInstance().addItem(s) // 키워드 진동 on/off 설정

                rowView.cl_input_item.visibility = View.GONE
                rowView.tv_new_keyword.visibility = View.VISIBLE
                rowView.btn_update.visibility = View.VISIBLE
                rowView.tb_vibrate.visibility = View.VISIBLE
                item.keyword = s
                NotificationRepository.getOrCreateInstance(rowView.context).updateKeyword(item)
                adapter.editingPosition = -1
                adapter.notifyDataSetChanged()
            } else {
                MessageUtil.showShortToast(rowView.context, rowView.context.getString(R.string.STR_keyword_no_data))
            }
        }
    }

    // Fixed when the adapter is built. getItemViewType returns it for every position.
    private var viewType = defaultViewType
    private lateinit var keywordItems: ArrayList<KeywordItem>
    private var checkboxListener : ResultCallback? = null
    private var selectMode = false
    // -1 means no row is being edited. Otherwise it is the adapter position whose row shows the
    // input field.
    private var editingPosition = -1

    constructor(){
    }

    private var context : Context? = null

    // Every use of keywordItems needs this constructor, since the no-argument one leaves that list
    // uninitialised.
    constructor(context: Context, keywordItemList: ArrayList<KeywordItem>) : this() {
        this.context = context
        keywordItems = keywordItemList
    }

    override fun getItemCount(): Int {
        return keywordItems.size
    }

    override fun getItemViewType(position: Int): Int {
        return viewType
    }

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        @SuppressLint("RecyclerView") position: Int
    ) {
        val item: KeywordItem = keywordItems[position]

        // Recycled rows keep whatever visibility they had at their last bind. So the default
        // visibilities are set first, and then the select-mode or edit-mode layout is laid over
        // them.
        if (viewHolder is KeywordViewHolder && item != null) {
            val rowView = viewHolder.rowView

            rowView.check_box.visibility = View.GONE
            rowView.btn_update.visibility = View.VISIBLE
            rowView.cl_input_item.visibility = View.GONE
            rowView.tv_new_keyword.visibility = View.VISIBLE
            rowView.tb_vibrate.visibility = View.VISIBLE

            if(selectMode) {
                rowView.check_box.visibility = View.VISIBLE
                rowView.btn_update.visibility = View.GONE
                rowView.cl_input_item.visibility = View.GONE
                rowView.tv_new_keyword.visibility = View.VISIBLE
                // In select mode each bound row shows whether checkedItems holds it, which select
                // all fills, so a rebind keeps the user's ticks.
                rowView.check_box.isChecked = checkedItems.contains(item)

                rowView.setOnClickListener {
                    onRowClick(rowView, this, item, it)
                }

                // listner - checkbox click listner
                rowView.check_box.setOnClickListener {
                    onCheckboxClick(rowView, this, item, it)
                }

            }else{
                // A row click only ticks rows in select mode.
                rowView.setOnClickListener(null)
                // Only the row at editingPosition gets the input field, filled with its current
                // keyword. Every other row shows the text and the edit and vibrate buttons.
                if(editingPosition == position){
                    rowView.et_input_item.setText(item.keyword)
                    // The cursor goes to the end of the text, or to 0 when the keyword is null.
                    rowView.et_input_item.setSelection(item.keyword?.length?:0)

                    rowView.cl_input_item.visibility = View.VISIBLE
                    rowView.tv_new_keyword.visibility = View.GONE

                    rowView.btn_update.visibility = View.GONE
                    rowView.tb_vibrate.visibility = View.GONE

                    rowView.et_input_item.requestFocus()

                }else{
                    rowView.cl_input_item.visibility = View.GONE
                    rowView.tv_new_keyword.visibility = View.VISIBLE

                    rowView.btn_update.visibility = View.VISIBLE
                    rowView.tb_vibrate.visibility = View.VISIBLE
                }
            }

            // The listeners are set again on each bind and capture this bind's item and position,
            // so a recycled row acts on its new item.
            rowView.tv_new_keyword.text = item.keyword
            rowView.tv_new_keyword.setOnClickListener {
                onKeywordTextClick(rowView, item, it)
            }

            rowView.btn_update.setOnClickListener {
                onUpdateClick(rowView, this, position, it)
            }

            rowView.btn_cancel.setOnClickListener {
                // The edit ends, and a vibrating keyword goes back into the cache it left on edit.
                editingPosition = -1
                if(item.isVibrate) VibrateKeywordCache.getInstance().addItem(item.keyword)
                onEditCancel(rowView, it)
            }

            rowView.btn_save.setOnClickListener {
                onEditSave(rowView, item, this, it)
            }

            // 진동 on/off 설정
            rowView.tb_vibrate.isChecked = item.isVibrate
            // White marks vibration on and bluey_grey_two marks it off. These are the same colors
            // the vibrate handlers set.
            rowView.tb_vibrate.setTextColor(
                if(item.isVibrate)
                    rowView.context.resources.getColor(
                        R.color.white)
                else
                    rowView.context.resources.getColor(
                        R.color.bluey_grey_two))

            // 진동 on/off 설정
            rowView.tb_vibrate.setOnClickListener{
                onVibrateClick(item, rowView, it)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_keyword, parent, false)
        return KeywordViewHolder(itemView)
    }

    inner class  KeywordViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rowView: View = view
    }

    // The KeywordCallback hook. It takes the given keyword out of the vibrate cache.
    override fun onKeyword(keywordItem: KeywordItem) {
        VibrateKeywordCache.getInstance().removeItem(keywordItem.keyword)
    }

    // Each row's id is the stored keyword id rather than its position.
    override fun getItemId(position: Int): Long {
        return keywordItems[position].id
    }

    // The listener set here gets onResult after every tick or untick, and onCancel when an edit
    // starts.
    fun setCheckboxListener(onCheckboxClickListener: ResultCallback){
        checkboxListener = onCheckboxClickListener
    }

    // 전체 선택
    fun setAllChecked(isAllchecked: Boolean) {
        if(isAllchecked) {
            checkedItems.addAll(keywordItems)
        } else {
            checkedItems.clear()
        }
        notifyDataSetChanged()
    }

    fun setSelectMode(mode: Boolean){
        // Entering select mode drops any edit in progress. Leaving it clears the ticks, so the
        // next select mode starts empty.
        if(mode){
            editingPosition = -1
        } else {
            checkedItems.clear()
        }
        selectMode = mode
        notifyDataSetChanged()
    }

    // Returns the adapter's own set rather than a copy, so later ticks and setSelectMode(false)
    // change what the caller holds.
    fun getCheckedItems(): HashSet<KeywordItem> {
        return checkedItems
    }

    fun clearEditing(){
        editingPosition = -1
    }
}
