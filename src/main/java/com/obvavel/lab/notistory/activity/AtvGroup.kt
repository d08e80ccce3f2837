/*
 * Shows the notification groups in a list, lets the user add a group by name, and lets them drag
 * groups into a new order and save it. onCreate loads the groups from NotificationRepository into
 * groupItemList and hands the same list to GroupAdapter, whose rows are dragged through an
 * ItemTouchHelper. The screen registers with DBHelper for GroupItem changes in onCreate and
 * unregisters in onDestroy; onItem then reloads the list and the cached lowercase names.
 * updateMode switches between the normal layout and the name-input layout. While the adapter is in
 * edit mode, back and home ask whether to save the new order before closing.
 */
package com.obvavel.lab.notistory.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.InputFilter
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.adapter.GroupAdapter
import com.obvavel.lab.notistory.constant.AppConstants.EventCodes
import com.obvavel.lab.notistory.database.DBHelper
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.database.model.GroupItem
import com.obvavel.lab.notistory.helper.ItemTouchCallback
import com.obvavel.lab.notistory.listener.IndexedCallback
import com.obvavel.lab.notistory.util.AnalyticsManager
import com.obvavel.lab.notistory.util.AppLogger
import com.obvavel.lab.notistory.util.AppSettings
import com.obvavel.lab.notistory.util.CommonUtil
import com.obvavel.lab.notistory.util.DateFormatter
import com.obvavel.lab.notistory.util.MessageUtil
import kotlinx.android.synthetic.main.atv_management.*

class AtvGroup : AppCompatActivity(), View.OnClickListener, IndexedCallback, GroupAdapter.DragStartListener {

    private val tag = AtvGroup::class.java.simpleName

    // Mode value for the input layout; currentMode is never reassigned in this class, so calling
    // updateMode(currentMode) always selects the normal layout.
    private val editMode = 1

    private var currentMode = 0

    private lateinit var groupItemList: ArrayList<GroupItem>
    private lateinit var groupAdapter: GroupAdapter
    private lateinit var itemTouchHelper: ItemTouchHelper

    // Lazy, so the repository is read on first use; it must be mutable because addGroup appends to
    // it and onItem clears, refills and removes from it.
    private val groupNames by lazy { NotificationRepository.getOrCreateInstance(this).getGroupNames() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_management)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.top_btn_back)
        supportActionBar?.title = getString(R.string.STR_group)

        tv_btn_save.visibility = View.VISIBLE

        tv_new_keyword.text = getString(R.string.STR_input_group)
        et_input_item.hint = getString(R.string.STR_input_group_hint)
        // New names are capped at 16 characters and also pass through the character filter from
        // DateFormatter.
        et_input_item.filters = arrayOf<InputFilter>(DateFormatter.getLengthFilter(16), DateFormatter.getCharacterFilter())

        // 리사이클러뷰 어댑터 세팅
        recycler_view.layoutManager = LinearLayoutManager(recycler_view.context)
        recycler_view.isNestedScrollingEnabled = false
        recycler_view.setHasFixedSize(false)

        // The adapter receives this same list object, so later reassignments of groupItemList must
        // also be passed on with setGroupItems.
        groupItemList = NotificationRepository.getOrCreateInstance(this).allGroups

        groupAdapter = GroupAdapter(this, groupItemList, this)
        val callback = ItemTouchCallback(groupAdapter)
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recycler_view)
        recycler_view.adapter = groupAdapter
        // Only a non-empty list is made visible here; updateMode recomputes the visibility every
        // time it runs.
        if (groupItemList.isNotEmpty()) {
            recycler_view.visibility = View.VISIBLE
        }

        setListeners()
        // 그룹 변경 알림 수신 등록
        DBHelper.getInstance(this).addChangeListener(GroupItem::class.java, this)
        // Set before the screen can finish, so the caller receives it however the screen closes.
        setResult(Activity.RESULT_OK)

        // A caller can open the screen straight into the input layout by passing this extra.
        if (intent.getBooleanExtra("isEditMode", false)) {
            updateMode(editMode)
        }

        ll_ad_mob.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        DBHelper.getInstance(this).removeChangeListener(GroupItem::class.java, this)
    }

    // Rejects a name whose lowercase form is already cached, so "Work" is refused when "work"
    // exists. An empty name is ignored silently. groupItemList itself is not changed here; onItem
    // reloads it on GROUP_CREATED.
    private fun addGroup(name: String) {
        // 중복 시
        if (groupNames.contains(name.toLowerCase())) {
            MessageUtil.showShortToast(this, getString(R.string.STR_group_add_already_toast))
        } else {
            if (name.isNotEmpty()) {
                // Entering the name returned by AppSettings.getDebug turns on debug logging, and
                // the name is still saved as a group.
                if (name == AppSettings().getDebug(this)) {
                    AppLogger.setupDebugMode(this, true)
                }

                // log event to analytics
                AnalyticsManager.getInstance().logEvent(applicationContext, "KeywordEvent", "KeywordName", "$name - GCN")

                val groupItem = GroupItem()
                groupItem.name = name
                // The new group goes after the last item in the list, so if the last order is 4,
                // the new order is 5.
                groupItem.order = groupItemList[groupItemList.size - 1].order + 1

                // DB에 저장
                NotificationRepository.getOrCreateInstance(applicationContext).saveGroup(groupItem)

                // 리스트에 즉시 반응 하기위해 데이터 추가
                groupNames.add(name.toLowerCase())

                et_input_item.text.clear()
            }
        }
    }

    // The adapter calls this from a row's drag handle, and ItemTouchHelper then takes over the
    // drag.
    override fun onStartDrag(viewHolder: GroupAdapter.GroupViewHolder) {
        itemTouchHelper.startDrag(viewHolder)
    }

    // Any result for REQUEST_CODE redraws the rows, whatever the result code is.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            groupAdapter.notifyDataSetChanged()
        }
    }

    // Writes every item in groupItemList, which the order listener has replaced with the adapter's
    // reordered list. The save button is then greyed and its listener cleared, so it cannot save
    // again until the next order change. Finally it leaves edit mode and rebinds the adapter to a
    // fresh read from the repository.
    private fun saveGroups() {
        NotificationRepository.getOrCreateInstance(this).run {
            groupItemList.forEach { groupItem ->
                saveGroup(groupItem)
            }
        }

        MessageUtil.showShortToastRes(this, R.string.STR_saved)
        tv_btn_save.setTextColor(resources.getColor(R.color.color_floating_pressed))
        tv_btn_save.setOnClickListener(null)
        groupAdapter.setEditMode(false)

        NotificationRepository.getOrCreateInstance(this).allGroups.let {
            groupAdapter.setGroupItems(it)
        }
    }

    private fun setListeners() {
        ll_new_item.setOnClickListener(this)
        rl_select_all.setOnClickListener(this)
        btn_save_cancel.setOnClickListener(this)
        btn_save.setOnClickListener(this)
        btn_cancel.setOnClickListener(this)
        btn_delete.setOnClickListener(this)
        cb_select_all.setOnClickListener(this)

        // Returns false after adding, so the keyboard's default Done handling still runs; every
        // other case returns true and consumes the action.
        et_input_item.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val text = et_input_item.text.toString()
                if (text.isNotEmpty()) {
                    addGroup(text)
                    return@setOnEditorActionListener false
                } else {
                    MessageUtil.showShortToast(this, getString(R.string.STR_keyword_no_data))
                }
            }
            true
        }

        // Only entering edit mode is handled, and it closes the input area by returning to the
        // normal layout.
        groupAdapter.setModeChangeListener(object : GroupAdapter.ModeChangeListener {
            override fun onModeChanged(isEditMode: Boolean) {
                if (isEditMode) {
                    updateMode(currentMode)
                }
            }
        })

        // Each order change re-enables the save button; the click swaps in the adapter's list
        // before saving, so the saved order is the dragged one.
        groupAdapter.setOrderChangeListener(object : GroupAdapter.GroupOrderChangeListener {
            override fun onOrderChanged(changed: Boolean, groupItemList: ArrayList<GroupItem>) {
                tv_btn_save.setTextColor(tv_btn_save.resources.getColor(R.color.black))
                tv_btn_save.setOnClickListener {
                    this@AtvGroup.groupItemList = groupItemList
                    saveGroups()
                }
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_new_item -> {
                // The limit is checked only when the input area is opened. With 11 cached names it
                // is refused; with 10 the input area still opens, allowing an 11th name.
                if (groupNames.size > 10) {
                    MessageUtil.showShortToast(this, getString(R.string.STR_group_add_max_toast))
                } else {
                    updateMode(editMode)
                }
            }

            R.id.btn_save_cancel -> {
                updateMode(currentMode)
            }

            R.id.btn_save -> {
                val text = et_input_item.text.toString()
                if (text.isNotEmpty()) {
                    addGroup(text)
                } else {
                    MessageUtil.showShortToast(this, getString(R.string.STR_keyword_no_data))
                }
            }
        }
    }

    // When mode equals currentMode (0), the screen shows the add row, hides the input and
    // selection areas, and resets the selection count to 0. When mode is editMode, it shows the
    // input field empty and focused.
    private fun updateMode(mode: Int) {
        if (mode == currentMode) { // 일반 모드로 전환
            ll_new_item.visibility = View.VISIBLE
            cl_input_item.visibility = View.GONE
            rl_select_all.visibility = View.GONE
            rl_delete_button.visibility = View.GONE
            CommonUtil.toggleKeyboard(et_input_item, true)
            tv_select_count.text = String.format(getString(R.string.STR_select_count), 0)
        } else if (mode == editMode) { // 신규 그룹 추가 버튼 onClick
            ll_new_item.visibility = View.GONE
            cl_input_item.visibility = View.VISIBLE
            rl_select_all.visibility = View.GONE
            et_input_item.text.clear()
            et_input_item.requestFocus()
            CommonUtil.toggleKeyboard(et_input_item, false)
            groupAdapter.setSelectedPosition(-1)
        }
        recycler_view.visibility = if (groupItemList.isNotEmpty()) View.VISIBLE else View.GONE
    }

    // The toolbar's up arrow behaves the same as the back button.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            if (groupAdapter.isEditMode()) showSaveDialog() else super.onBackPressed()
            true
        } else
            super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (groupAdapter.isEditMode()) {
            showSaveDialog()
        } else {
            super.onBackPressed()
        }
    }

    // Save writes the new order and then closes. Cancel greys the save button and closes without
    // writing, which drops the unsaved order. Both paths still return RESULT_OK because it was set
    // in onCreate.
    private fun showSaveDialog() {
         val builder = AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.STR_group_save_popup_title))
            setMessage(getString(R.string.STR_group_save_popup_ms))
            setPositiveButton(getString(R.string.str_save)) { dialog, _ ->
                saveGroups()
                finish()
                dialog.dismiss()
            }
            setNegativeButton(getString(R.string.STR_btn_cancel)) { dialog, _ ->
                tv_btn_save.setTextColor(resources.getColor(R.color.color_floating_pressed))
                tv_btn_save.setOnClickListener(null)
                groupAdapter.notifyDataSetChanged()
                finish()
                dialog.dismiss()
            }
        }
        builder.show()
    }

    // DBHelper delivers change events here. For created and deleted events, a value that is not a
    // GroupItem is ignored.
    override fun onItem(type: Int, value: Any?) {
        when (type) {
            // 그룹 갱신 알림
            EventCodes.GROUP_CREATED -> {
                if (value !is GroupItem) return
                groupItemList = NotificationRepository.getOrCreateInstance(this).allGroups
                groupAdapter.setGroupItems(groupItemList)
                updateMode(currentMode)
            }

            // 그룹 이름 변경 알림: the names are reloaded, the old one is not in the notice.
            EventCodes.GROUP_UPDATED -> {
                groupNames.clear()
                groupNames.addAll(NotificationRepository.getOrCreateInstance(this).getGroupNames())
            }

            // 그룹 삭제 알림
            EventCodes.GROUP_DELETED -> {
                if (value !is GroupItem) return
                // The cached name is removed in lowercase to match how addGroup stores it.
                groupNames.remove(value.name.toLowerCase())
                groupItemList = NotificationRepository.getOrCreateInstance(this).allGroups
                groupAdapter.setGroupItems(groupItemList)
                updateMode(currentMode)
            }
        }
    }

    companion object {
        /**
         * The request code onActivityResult checks before it redraws the list.
         */
        const val REQUEST_CODE = 1
    }
}
