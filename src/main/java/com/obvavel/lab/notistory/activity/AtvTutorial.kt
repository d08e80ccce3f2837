/*
 * Tutorial screen with two modes, chosen by the "isSelectApp" boolean extra. The default mode
 * explains how to use the app, and its confirm button opens the system notification-listener
 * settings. Select-app mode shows app-selection text and image and logs an analytics event, and
 * its confirm button only returns. Both modes set RESULT_OK and close without an exit animation.
 * Text uses the Korean size dimension when the default locale's language is Korean, and the
 * English size otherwise.
 */
package com.obvavel.lab.notistory.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.util.AnalyticsManager
import com.obvavel.lab.notistory.util.ExtrasUtil
import java.util.Locale

class AtvTutorial : Activity(), View.OnClickListener {
    /**
     * Stays false unless the intent carries the extra.
     */
    private var isSelectAppList = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_tutorial)

        // The extra is read only when ExtrasUtil.hasAllExtras reports the key; otherwise the
        // default mode is used.
        if (ExtrasUtil.hasAllExtras(intent, "isSelectApp")) {
            isSelectAppList = intent.getBooleanExtra("isSelectApp", false)
        }

        var textSize = resources.getDimensionPixelSize(R.dimen.tutorial_text_size_ko)
        val currentLang = Locale.getDefault().language
        // Building the code through Locale normalises "ko" the same way
        // Locale.getDefault().language does, so the comparison matches.
        val koLang = Locale("ko").language
        if (currentLang != koLang) {
            textSize = resources.getDimensionPixelSize(R.dimen.tutorial_text_size_en)
        }

        // getDimensionPixelSize already returns pixels, so COMPLEX_UNIT_PX stops the size from
        // being scaled a second time.
        findViewById<TextView>(R.id.tv_tutorial_title).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        findViewById<TextView>(R.id.tv_tutorial_body).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener(this)

        if (isSelectAppList) {

            AnalyticsManager.getInstance().logEvent(applicationContext, "NotiEvent", "Value", "Tuto NotiAccOK")

            findViewById<TextView>(R.id.tv_tutorial_title).text = getString(R.string.STR_tutorial_app_select_1)
            findViewById<TextView>(R.id.tv_tutorial_body).text = getString(R.string.STR_tutorial_app_select_2)
            findViewById<ImageView>(R.id.iv_tutorial).setImageResource(R.drawable.tutorial_img_02)
            findViewById<TextView>(R.id.tv_confirm).text = getString(R.string.STR_go_select_app)

        } else {

            findViewById<TextView>(R.id.tv_tutorial_title).text = getString(R.string.STR_tutorial_app_use_1)
            findViewById<TextView>(R.id.tv_tutorial_body).text = getString(R.string.STR_tutorial_app_use_2)
            findViewById<ImageView>(R.id.iv_tutorial).setImageResource(R.drawable.tutorial_img_01)
            findViewById<TextView>(R.id.tv_confirm).text = getString(R.string.STR_btn_confirm)

        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tv_confirm) {
            // Only the default mode opens the notification-listener settings.
            if (!isSelectAppList) {
                // If no activity handles the settings action, startActivity throws. The exception
                // is printed, and the screen still finishes below.
                try {
                    AnalyticsManager.getInstance().logEvent(applicationContext, "NotiEvent", "Value", "Tuto NotiAccClick")
                    val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // RESULT_OK is returned in both modes, even when opening the settings failed.
            setResult(Activity.RESULT_OK)
            finish()
            // Called right after finish(); passing 0 for both animations removes the exit
            // transition.
            overridePendingTransition(0, 0)
        }
    }
}
