/*
 * Shows a policy page in a WebView, with the page and screen chosen by the intent action. The
 * action "PRIVACY" gives the privacy title, hides the agree button and loads the privacy page. Any
 * other action, including none, gives the agreement title, shows the button and loads the
 * agreement page. Tapping agree returns RESULT_OK and finishes. The toolbar arrow goes through
 * onBackPressed, which leaves the default canceled result.
 */
package com.obvavel.lab.notistory.activity

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.obvavel.lab.notistory.R

class AtvTerms : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_terms)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The literal is on the left, so a null action is compared safely and falls to the
        // agreement branch.
        val title = if ("PRIVACY" == intent.action) {
            getString(R.string.STR_privacy)
        } else {
            getString(R.string.STR_privacy_agree_terms)
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.top_btn_back)
            actionBar.setTitle(title)
        }

        if ("PRIVACY" == intent.action) {
            findViewById<Button>(R.id.btn_term_agree).visibility = View.GONE
        } else {
            findViewById<Button>(R.id.btn_term_agree).visibility = View.VISIBLE
        }

        setListener()

        val webView = findViewById<WebView>(R.id.web_view)

        val webSettings = webView.settings
        // The default WebViewClient keeps link navigation inside this WebView rather than handing
        // it to a browser.
        webSettings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()

        webView.isHorizontalScrollBarEnabled = false

        if ("PRIVACY" == intent.action) {
            webView.loadUrl("https://image.example/notistory_term/notistory_privacy_policy_v3.html")
        } else {
            webView.loadUrl("https://image.example/notistory_term/notistory_privacy_user_agree_v1.html")
        }
    }

    private fun setListener() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { v -> onBackPressed() }
        // RESULT_OK is only ever set here, so a caller can treat it as the user's agreement.
        findViewById<Button>(R.id.btn_term_agree).setOnClickListener { v ->
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
