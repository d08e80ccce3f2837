/*
 * Drives a single launch through AtvIntro, then builds the screen named by the intro's next
 * started intent, using that same intent. After one second of looper time it walks the visible
 * view tree printing texts and draws the decor view into a PNG. It asserts nothing: its output is
 * the printed text and the picture.
 */
package com.obvavel.lab.notistory

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obvavel.lab.notistory.activity.AtvIntro
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as Android does from its launcher icon (NotiApp, then AtvIntro and its splash,
 * then the screen it opens) and prints what that screen shows; a picture of it goes to
 * target/main-screen.png. Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        // Every permission the manifest requests is granted before the intro runs.
        TestSupport.grantManifestPermissions()
        val intro = Robolectric.buildActivity(AtvIntro::class.java).setup().get()
        // 800 ms of main-looper time passes before the intro's next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        val next = shadowOf(intro).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screenClass = Class.forName(next.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(screenClass, next).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        println("== ${screenClass.simpleName} shows:")
        printTexts(screen.window.decorView)
        val root = screen.window.decorView
        // The qualifiers give a 360×640 dp screen at xhdpi, which is 720×1280 px, so the bitmap
        // matches the laid-out decor view.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/main-screen.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped; texts print in depth-first order.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
