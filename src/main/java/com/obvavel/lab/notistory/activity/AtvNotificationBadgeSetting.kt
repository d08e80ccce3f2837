/*
 * Settings screen with one switch that turns a notification badge on or off, with the choice kept
 * in AppSettings. onCreate sets up a toolbar with an up arrow and sets the switch from the stored
 * flag. Each click flips the stored flag, makes the switch match it, and re-posts the notification
 * through CommonUtil.showNewNotification with the repository's total unread count. The stored
 * value, not the switch's own state, decides the new setting.
 */
package com.obvavel.lab.notistory.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.util.AppLogger
import com.obvavel.lab.notistory.util.CommonUtil
import com.obvavel.lab.notistory.util.AppSettings

class AtvNotificationBadgeSetting : AppCompatActivity() {

    private val tag = AtvNotificationBadgeSetting::class.java.simpleName
    private val appSettings = AppSettings.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_notification_badge_setting)

        findViewById<Toolbar>(R.id.toolbar).let { toolbar ->
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.top_btn_back)
            supportActionBar?.title = getString(R.string.STR_notification_badge_set)
        }

        // Logs the stored flag as it was when the screen opened.
        AppLogger.debugWithTag(tag, "SP Data :: ${appSettings.isNotificationBadgeOnOff(this)}")

        findViewById<SwitchCompat>(R.id.atv_enable_notification_badge).apply {
            isChecked = appSettings.isNotificationBadgeOnOff(this@AtvNotificationBadgeSetting)
            // This is a click listener, not a checked-change listener. By the time it runs, the
            // tap has already toggled the switch, and notificationBadgeOnOff then overwrites that
            // state from the stored value.
            setOnClickListener {
                AppLogger.debugWithTag(this@AtvNotificationBadgeSetting.tag, "notificationBadgeOnOff click")
                notificationBadgeOnOff()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow just closes the screen.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun notificationBadgeOnOff() {
        AppLogger.debugWithTag(tag, "notificationBadgeOnOff :: ${findViewById<SwitchCompat>(R.id.atv_enable_notification_badge).isChecked}")
        // Inverts the stored flag, so stored true gives false and stored false gives true. The
        // switch is forced to the result, so if the two ever disagree, the stored value wins.
        val newBadgeStatus = if (appSettings.isNotificationBadgeOnOff(this)) {
            findViewById<SwitchCompat>(R.id.atv_enable_notification_badge).isChecked = false
            false
        } else {
            findViewById<SwitchCompat>(R.id.atv_enable_notification_badge).isChecked = true
            true
        }
        appSettings.setNotificationBadgeOnOff(this, newBadgeStatus)
        // Runs after the save, passing the unread total read from the repository at this moment.
        CommonUtil.showNewNotification(this, NotificationRepository.getOrCreateInstance(this).totalUnreadCount)
    }
}
