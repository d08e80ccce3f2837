/*
 * Consent dialog for privacy terms. Its confirm button stays dimmed and does nothing until the
 * checkbox is checked. Opening the terms shows AtvTerms with action PRIVACY_AGREE, and a RESULT_OK
 * coming back ticks the checkbox for the user. Declining only logs and closes. Confirming stores
 * the agreement in AppSettings, logs it, starts a feedback email with device model, OS version and
 * version code, and closes. Each step logs a "NotiEvent" through AnalyticsManager.
 */
package com.obvavel.lab.notistory.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.obvavel.lab.notistory.BuildConfig
import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.util.AnalyticsManager
import com.obvavel.lab.notistory.util.CommonUtil
import com.obvavel.lab.notistory.util.AppSettings

class AtvTermDialog : Activity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * onActivityResult matches this request code to pick out the result of the terms screen.
     */
    private val requestPrivacyAgreeTerms = 0x01

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_term_dialog)

        AnalyticsManager.getInstance().logEvent(applicationContext, "NotiEvent", "Value", "Set Privacy")

        // FROM_HTML_MODE_LEGACY renders the markup in the string resource as styled text.
        findViewById<TextView>(R.id.tv_privacy_agree).text = HtmlCompat.fromHtml(getString(R.string.STR_privacy_agree_txt), HtmlCompat.FROM_HTML_MODE_LEGACY)

        // OR-ing keeps the existing paint flags and only adds underlining, which marks the two
        // texts as tappable links.
        findViewById<TextView>(R.id.tv_privacy_agree_terms).paintFlags = findViewById<TextView>(R.id.tv_privacy_agree_terms).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.tv_privacy_agree_none_btn).paintFlags = findViewById<TextView>(R.id.tv_privacy_agree_none_btn).paintFlags or Paint.UNDERLINE_TEXT_FLAG

        findViewById<TextView>(R.id.tv_privacy_agree_terms).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_privacy_agree_none_btn).setOnClickListener(this)

        // Confirm starts with no listener, so tapping it does nothing until onCheckedChanged
        // attaches one.
        findViewById<Button>(R.id.btn_confirm).setOnClickListener(null)

        // The listener fires for user taps and also when onActivityResult sets isChecked in code,
        // as long as the state actually changes.
        findViewById<CheckBox>(R.id.cb_term_check).setOnCheckedChangeListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == requestPrivacyAgreeTerms
                && resultCode == Activity.RESULT_OK) {
            // Setting the checkbox to true triggers onCheckedChanged, which enables confirm. If
            // the box is already checked, no change event fires.
            findViewById<CheckBox>(R.id.cb_term_check).isChecked = true
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Only this branch attaches the confirm listener. In the color strings, "#ffffff" is
        // opaque white and "#80ffffff" adds an alpha byte of 0x80, about half-transparent white.
        if (isChecked) {
            AnalyticsManager.getInstance().logEvent(applicationContext, "NotiEvent", "Value", "Set PrivacyCheckOn")

            findViewById<Button>(R.id.btn_confirm).setTextColor(Color.parseColor("#ffffff"))
            findViewById<Button>(R.id.btn_confirm).setOnClickListener(this)
        } else {
            findViewById<Button>(R.id.btn_confirm).setTextColor(Color.parseColor("#80ffffff"))
            // Removing the listener makes confirm inert again when the box is unchecked.
            findViewById<Button>(R.id.btn_confirm).setOnClickListener(null)
        }
    }

    override fun onClick(v: View?) {
        // A null view has a null id, so it falls through to the empty else branch.
        when (v?.id) {
            R.id.tv_privacy_agree_terms -> {
                AnalyticsManager.getInstance().logEvent(applicationContext, "NotiEvent", "Value", "Set PrivacyDetail")

                val privacy = Intent(this, AtvTerms::class.java)
                privacy.action = "PRIVACY_AGREE"
                // The result comes back in onActivityResult under requestPrivacyAgreeTerms.
                startActivityForResult(privacy, requestPrivacyAgreeTerms)
            }
            R.id.tv_privacy_agree_none_btn -> {
                AnalyticsManager.getInstance().logEvent(applicationContext, "NotiEvent", "Value", "Set PrivacyNone")
                finish()
            }
            R.id.btn_confirm -> {
                // The agreement is saved first, before the email is started and before finish().
                AppSettings.getInstance().setIsTermCheck(this, true)

                AnalyticsManager.getInstance().logEvent(applicationContext, "NotiEvent", "Value", "Set PrivacyAgree")

                val qnaTitle = getString(R.string.STR_qna_title)
                // The arguments fill the placeholders in order: model, OS version, then the version
                // code. If the string resource had more than three placeholders, String.format
                // would throw.
                val qnaMsg = String.format(getString(R.string.STR_qna_msg),
                        CommonUtil.getDeviceModel(this),
                        CommonUtil.getOsVersion(this),
                        BuildConfig.VERSION_CODE)
                val chooseApp = getString(R.string.STR_qna)

                CommonUtil.sendFeedbackEmail(this, qnaTitle, qnaMsg, chooseApp)
                // The dialog closes right after handing off to sendFeedbackEmail.
                finish()
            }
            else -> {
            }
        }
    }
}
