/*
 * Shows a splash screen that moves on to AtvMain after a short delay or on a tap, but first closes
 * itself if debug mode is off and PermissionChecker reports a denied permission. onCreate runs
 * that permission gate, sets Firebase Analytics user properties, calls
 * RemoteConfigManager.getInstance, and starts an advertising-id lookup whose result is stored in
 * AppSettings. The one runnable is the only way forward: onResume schedules it, onPause cancels
 * it, and a tap runs it at once. Leaving the screen before the delay ends therefore stops the jump
 * to AtvMain until the activity resumes again.
 */
package com.obvavel.lab.notistory.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.obvavel.lab.notistory.R
import com.obvavel.lab.notistory.util.CommonUtil
import com.obvavel.lab.notistory.util.MessageUtil
import com.obvavel.lab.notistory.util.PermissionChecker
import com.obvavel.lab.notistory.util.RemoteConfigManager
import com.obvavel.lab.notistory.util.AppSettings
import io.reactivex.android.schedulers.AndroidSchedulers

class AtvIntro : AppCompatActivity() {
    /**
     * Handler() with no arguments binds to the looper of the thread that builds the activity,
     * which is the main thread, so the runnable runs on the UI thread.
     */
    private val handler = Handler()
    /**
     * Both the delayed post and the tap listener use this runnable; finish() takes the splash off
     * the back stack, so Back from AtvMain does not return here.
     */
    private val runnable = Runnable {
        startActivity(Intent(this@AtvIntro, AtvMain::class.java))
        finish()
    }
    /**
     * The delay is in milliseconds and is converted to Long at the postDelayed call.
     */
    private val splashDelayTime = 800
    private var firebaseAnalytics: FirebaseAnalytics? = null

    private fun initFirebase(){
        try {
            // When no FirebaseApp is initialised, all analytics setup and the remote-config call
            // are skipped.
            if(FirebaseApp.getApps(this).isNotEmpty() && applicationContext != null){
                if(firebaseAnalytics == null) {
                    firebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)
                }
                firebaseAnalytics?.setUserProperty("model", CommonUtil.getDeviceModel(applicationContext))
                firebaseAnalytics?.setUserProperty("SDKVersion", Build.VERSION.SDK_INT.toString())
                firebaseAnalytics?.setUserProperty("telecom", CommonUtil.getSimCarrier(applicationContext))
                firebaseAnalytics?.setUserProperty("versionCode", CommonUtil.getAppVersionCode(applicationContext).toString())
                firebaseAnalytics?.setUserProperty("MANUFACTURER", Build.MANUFACTURER)

                RemoteConfigManager.getInstance(applicationContext)
            }
        }catch(e:Exception){
            Log.e("TAG", "initFirebase Exception : $e")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_intro)

        // In debug mode the permission gate is skipped. The return is needed because finish() does
        // not stop the rest of onCreate from running Firebase setup and the ad-id lookup.
        if(!AppSettings.getInstance().isDebugEnable(this) && PermissionChecker.isPermissionDenied(this@AtvIntro)){
            MessageUtil.showShortToast(this@AtvIntro, getString(R.string.STR_security_deny))
            finish()
            return
        }
        initFirebase()

        // The result arrives on the main thread. A blank id is not saved, so any id stored earlier
        // stays; errors are only printed.
        CommonUtil.getAdvertisingId(this@AtvIntro)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ id ->
                if (!id.isBlank()) {
                    AppSettings.getInstance().setAdId(this@AtvIntro, id)
                }
            }) { throwable -> throwable.printStackTrace() }

        findViewById<LinearLayout>(R.id.ll_intro).setOnClickListener { runnable.run() }
    }

    override fun onResume() {
        super.onResume()
        // Each resume schedules the runnable again, so the full 800 ms restarts after the user
        // comes back to the screen.
        handler.postDelayed(runnable, splashDelayTime.toLong())
    }

    override fun onPause() {
        super.onPause()
        // removeCallbacks drops every pending post of this runnable, including the one left queued
        // after a tap, once finish() leads to onPause.
        handler.removeCallbacks(runnable)
    }
}
