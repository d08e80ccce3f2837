/*
 * Base activity that lets subclasses register a back handler returning whether it consumed the
 * press; unconsumed presses fall through to default back handling.
 */
package com.obvavel.lab.notistory.activity

import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

open class UniversalActivity : AppCompatActivity() {

    companion object {
        const val TAG = "UniversalActivity"
    }

    /**
     * Null registers nothing; each non-null call adds another callback bound to this activity's
     * lifecycle.
     */
    fun setOnBackPressed(
        backHandler: (() -> Boolean)? = null
    ){
        if(backHandler == null) return

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Log.d("###@@@", "${this@UniversalActivity::class.java.simpleName}_setOnBackPressed: IN")
                val consumed = backHandler.invoke()
                if (!consumed) {
                    // Not handled: disable this callback and let the default back handling run
                    this.isEnabled = false
                    // Runs after disabling, so the dispatcher skips this callback instead of
                    // re-entering it.
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }
}
