/*
 * Robolectric tests for the app's smaller screens and web helpers: the terms dialog and terms
 * page, the tutorial, the badge setting, the test screen, and the JsBridge, JsDialogChromeClient
 * and WebPageClient classes. Each test builds a real activity, or a bare Activity as host for the
 * web helpers, clicks its views and reads the outcome through shadows: started intents, result
 * codes, stored settings, posted notifications and toasts. Some outcomes only appear after the
 * main looper is idled, so tests idle or settle it before those checks. AppTestCase clears the
 * app's singletons after every test.
 */
package com.obvavel.lab.notistory

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.obvavel.lab.notistory.activity.AtvNotificationBadgeSetting
import com.obvavel.lab.notistory.activity.AtvTermDialog
import com.obvavel.lab.notistory.activity.AtvTerms
import com.obvavel.lab.notistory.activity.AtvTest
import com.obvavel.lab.notistory.activity.AtvTutorial
import com.obvavel.lab.notistory.constant.AppConstants
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.util.AppSettings
import com.obvavel.lab.notistory.web.JsBridge
import com.obvavel.lab.notistory.web.JsDialogChromeClient
import com.obvavel.lab.notistory.web.WebPageClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OtherScreensTest : AppTestCase() {
    /**
     * JUnit makes a new instance for each test, so this holds the Application of the test that is
     * running.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value: the repository singleton is cleared after each test, so
     * each read fetches or creates the current one.
     */
    private val repository get() = NotificationRepository.getOrCreateInstance(app)

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun agreeingToTermsStoresItAndOpensTheFeedbackMail() {
        // setup() runs create, start, resume and makes the window visible, so views can report
        // on-screen rectangles.
        val dialog = Robolectric.buildActivity(AtvTermDialog::class.java).setup().get()
        // Runs 100 ms of main-looper time so layout completes before sizes are read.
        TestSupport.settle()
        // At a phone's width the whole dialog shows: text, check box, terms link, OK and "Not now".
        for (id in listOf(R.id.tv_privacy_agree, R.id.cb_term_check, R.id.tv_privacy_agree_terms, R.id.btn_confirm, R.id.tv_privacy_agree_none_btn)) {
            val view = dialog.findViewById<View>(id)
            val shown = Rect()
            // getGlobalVisibleRect returns false when nothing of the view is on screen; the sizes
            // must also match, so a button 300 px wide that is cut to 250 px fails the check.
            assertTrue(view.width > 0 && view.getGlobalVisibleRect(shown) && shown.width() == view.width && shown.height() == view.height)
        }
        dialog.findViewById<Button>(R.id.btn_confirm).performClick()
        // Confirming while the box is unchecked must not store agreement.
        assertFalse(AppSettings.getInstance().getIsTermCheck(app))

        dialog.findViewById<TextView>(R.id.tv_privacy_agree_terms).performClick()
        // The terms link starts its page for a result, with the PRIVACY_AGREE action that the next
        // test shows is the variant with an agree button.
        val terms = shadowOf(dialog).nextStartedActivityForResult
        assertEquals("PRIVACY_AGREE", terms.intent.action)
        // Returning RESULT_OK through the activity-result path is what ticks the check box; the
        // test never clicks the box itself.
        shadowOf(dialog).receiveResult(terms.intent, Activity.RESULT_OK, null)
        assertTrue(dialog.findViewById<CheckBox>(R.id.cb_term_check).isChecked)

        dialog.findViewById<Button>(R.id.btn_confirm).performClick()
        assertTrue(AppSettings.getInstance().getIsTermCheck(app))
        // Once agreement is stored, confirm also starts a chooser that wraps a mail intent in
        // EXTRA_INTENT.
        val chooser = shadowOf(dialog).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("mailto:" + AppConstants.SUPPORT_EMAIL, mail.dataString)
        assertEquals(app.getString(R.string.STR_qna_title), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The dialog finishes itself after starting the chooser.
        assertTrue(dialog.isFinishing)
    }

    @Test
    fun termsPageHasAgreeOnlyForTheUserAgreement() {
        // The intent action selects the variant: plain PRIVACY hides the agree button, and isShown
        // is false if the button or any parent is not visible.
        val privacy = Robolectric.buildActivity(AtvTerms::class.java, Intent("PRIVACY")).setup().get()
        assertFalse(privacy.findViewById<Button>(R.id.btn_term_agree).isShown)
        val terms = Robolectric.buildActivity(AtvTerms::class.java, Intent("PRIVACY_AGREE")).setup().get()
        terms.findViewById<Button>(R.id.btn_term_agree).performClick()
        // Agreeing sets RESULT_OK and finishes, which is the result the dialog test feeds back.
        assertEquals(Activity.RESULT_OK, shadowOf(terms).resultCode)
        assertTrue(terms.isFinishing)
    }

    @Test
    fun tutorialPagesReturnOkAndTheUsagePageOpensListenerSettings() {
        // With no extras this is the usage page: its confirm opens the notification-listener
        // settings and also returns RESULT_OK.
        val usage = Robolectric.buildActivity(AtvTutorial::class.java).setup().get()
        usage.findViewById<TextView>(R.id.tv_confirm).performClick()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(usage).nextStartedActivity.action)
        assertEquals(Activity.RESULT_OK, shadowOf(usage).resultCode)

        // isSelectApp set to true changes the button label, and the click then only returns
        // RESULT_OK; nextStartedActivity is null because nothing was started.
        val select = Robolectric.buildActivity(AtvTutorial::class.java, Intent().putExtra("isSelectApp", true)).setup().get()
        assertEquals(app.getString(R.string.STR_go_select_app), select.findViewById<TextView>(R.id.tv_confirm).text)
        select.findViewById<TextView>(R.id.tv_confirm).performClick()
        assertNull(shadowOf(select).nextStartedActivity)
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
    }

    /**
     * The badge is an ordinary notification on the badge channel, picked out of everything the
     * shadow NotificationManager holds.
     */
    private fun badges() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.filter { it.channelId == AppConstants.NOTIFICATION_BADGE_CHANNEL }

    @Test
    fun badgeSwitchFlipsTheSettingAndTheBadge() {
        // One recorded noti, so an active badge is expected to carry the number 1.
        TestSupport.record("com.chat.app", "Alice", "hi", "Room", 1_000)
        val setting = Robolectric.buildActivity(AtvNotificationBadgeSetting::class.java).setup().get()
        val switch = setting.findViewById<SwitchCompat>(R.id.atv_enable_notification_badge)
        // In the fresh state each test starts from, the badge setting reads as on.
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(AppSettings.getInstance().isNotificationBadgeOnOff(app))
        assertFalse(switch.isChecked)
        // Switching off stores false and removes the badge notification.
        assertTrue(badges().isEmpty())
        switch.performClick()
        assertTrue(AppSettings.getInstance().isNotificationBadgeOnOff(app))
        // Switching back on posts the badge again, and its number is the one recorded noti.
        assertEquals(1, badges().single().number)
    }

    @Test
    fun testScreenMakesNotificationsAndEditsKeywords() {
        val test = Robolectric.buildActivity(AtvTest::class.java).setup().get()
        // The 10 ms settle between the two clicks lets the first click's main-looper work run
        // before the second one.
        test.findViewById<Button>(R.id.btn01).performClick()
        TestSupport.settle(10)
        test.findViewById<Button>(R.id.btn01).performClick()
        assertEquals("count : 2", test.findViewById<TextView>(R.id.count).text)
        test.findViewById<Button>(R.id.btn03).performClick()
        // Keywords ordered by date put the one btn03 changed first; the other keeps its text "test
        // 0", with three spaces.
        val byDate = repository.getKeywordsOrderedBy("date").map { it.keyword }
        assertTrue(byDate[0].startsWith("update"))
        assertEquals("test   0", byDate[1])
        // btn02 brings the shown count from 2 to 1.
        test.findViewById<Button>(R.id.btn02).performClick()
        assertEquals("count : 1", test.findViewById<TextView>(R.id.count).text)

        // The number typed here sets how many notis btn_make_noti records: 3 gives three notis,
        // all under com.kakao.talk, under a single header, and then the screen finishes.
        test.findViewById<EditText>(R.id.et_noti_count).setText("3")
        test.findViewById<Button>(R.id.btn_make_noti).performClick()
        assertEquals(3, repository.getRecentNotisByPackage("com.kakao.talk").size)
        assertEquals("com.kakao.talk", repository.allHeaders.single().packageName)
        assertTrue(test.isFinishing)
    }

    @Test
    fun bridgeCallsStartTheirIntents() {
        // A bare Activity is enough as host, since the bridge is only given an Activity to start
        // intents from.
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bridge = JsBridge(page)
        bridge.goGoogleMarket("com.chat.app")
        assertEquals("market://details?id=com.chat.app", shadowOf(page).nextStartedActivity.dataString)
        // With no launchable activity known for the package, goMarket falls back to the same
        // market details URI as goGoogleMarket.
        bridge.goMarket("com.chat.app")
        assertEquals("market://details?id=com.chat.app", shadowOf(page).nextStartedActivity.dataString)
        val launcher = android.content.ComponentName("com.chat.app", "com.chat.app.Main")
        // After a MAIN/LAUNCHER activity is registered for com.chat.app, goMarket starts an intent
        // aimed at that package instead of the store.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        bridge.goMarket("com.chat.app")
        assertEquals("com.chat.app", shadowOf(page).nextStartedActivity.`package`)
        bridge.runBrowser("https://example.org/a")
        assertEquals("https://example.org/a", shadowOf(page).nextStartedActivity.dataString)
        // sendSMS puts the number in an smsto: URI and the text in the sms_body extra.
        bridge.sendSMS("0101234", "hello")
        val sms = shadowOf(page).nextStartedActivity
        assertEquals("smsto:0101234", sms.dataString)
        assertEquals("hello", sms.getStringExtra("sms_body"))
        bridge.setMessage("saved")
        // The toast from setMessage is only visible after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("saved", ShadowToast.getTextOfLatestToast())
        bridge.setFinish()
        assertTrue(page.isFinishing)
    }

    @Test
    fun jsDialogsAnswerByTheButtonPressed() {
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each onJs* call shows an AlertDialog, and the button pressed settles the JsResult it was
        // given.
        val client = JsDialogChromeClient(page)
        val answers = mutableListOf<Boolean>()
        // A JsResult built around this receiver adds its result to answers when confirmed; a
        // cancel never reaches the list.
        fun result() = JsResult { answers.add(it.result) }
        fun press(button: Int) {
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // An alert's positive button confirms, adding true.
        client.onJsAlert(null, "", "hi", result())
        press(android.content.DialogInterface.BUTTON_POSITIVE)
        client.onJsConfirm(null, "", "sure?", result())
        press(android.content.DialogInterface.BUTTON_POSITIVE)
        val refused = result()
        client.onJsConfirm(null, "", "sure?", refused)
        // The negative button cancels, so answers keeps only the two confirms.
        press(android.content.DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf(true, true), answers)
        // Robolectric's JsResult records a cancel instead of reporting it
        assertTrue(shadowOf(refused).wasCancelled())
    }

    @Test
    fun pageClientSendsMailOutLoadsTheRestAndReportsFinishedPages() {
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = WebView(page)
        var finished = 0
        // The client reports finished pages by sending a message to this handler; the callback
        // counts them and returns true to mark each handled.
        val client = WebPageClient(page).apply { setHandler(Handler(Looper.getMainLooper()) { finished++; true }) }
        // mailto links are taken over, returning true and starting an ACTION_SENDTO intent rather
        // than loading the page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b.example"))
        assertEquals(Intent.ACTION_SENDTO, shadowOf(page).nextStartedActivity.action)
        // Other URLs are loaded into the same WebView; the return value is not checked here.
        client.shouldOverrideUrlLoading(webView, "https://example.org/next")
        assertEquals("https://example.org/next", shadowOf(webView).lastLoadedUrl)
        client.onPageFinished(webView, "https://example.org/next")
        // The finished-page message is only delivered once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, finished)
    }
}
