/*
 * Records posted notifications from apps in the stored app list through NotificationHelper, and
 * saves their images as JPEG files. onNotificationPosted drops system packages, some Samsung call
 * notifications, unlisted or ongoing ones, near-duplicates and message-summary titles, then fills
 * a NotiItem. A worker thread writes the large icon, picture and wearable background to
 * app-private storage and posts each path to handler. Its last message records the item and caches
 * its content intent. The save* fields keep the previous notification for the duplicate check, and
 * a daily sync, a daily analytics event and a Messenger link run alongside.
 */
package com.obvavel.lab.notistory

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.os.VibrationEffect
import android.os.Vibrator
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.obvavel.lab.notistory.database.NotificationRepository
import com.obvavel.lab.notistory.database.model.NotiItem
import com.obvavel.lab.notistory.network.NetworkManager
import com.obvavel.lab.notistory.network.model.SyncModel
import com.obvavel.lab.notistory.util.AnalyticsManager
import com.obvavel.lab.notistory.util.AppIconUtil
import com.obvavel.lab.notistory.util.AppLogger
import com.obvavel.lab.notistory.util.AppSettings
import com.obvavel.lab.notistory.util.CommonUtil
import com.obvavel.lab.notistory.util.DateFormatter
import com.obvavel.lab.notistory.util.NotificationHelper
import com.obvavel.lab.notistory.util.PendingIntentCache
import com.obvavel.lab.notistory.util.VibrateKeywordCache
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream

/**
 * The system binds this listener once notification access is granted, and then calls
 * onNotificationPosted and onNotificationRemoved for each change in the status bar.
 */
class NotificationListener : NotificationListenerService() {

    /*
     *    Constants
     */
    private val tag = NotificationListener::class.java.simpleName

    /**
     * These are the what codes for handler. The worker thread sends any of the first, second and
     * fourth codes before msgSave, and handler relies on that order to fill the item before it is
     * recorded.
     */
    private val msgLargeIcon = 1
    private val msgPicture = 2
    private val msgSave = 3
    private val msgInnerPicture = 4

    /**
     * These names are matched together with sbn.id or isClearable to skip call notifications. The
     * skip applies only when the upper-cased manufacturer equals samsung.
     */
    private val androidPhone = "com.android.phone"
    private val telecom = "com.android.server.telecom"
    private val samsung = "SAMSUNG"

    /**
     * Notifications whose package exactly equals one of these names are dropped before any other
     * check.
     */
    private val filteringPackageNames = arrayOf("android", "com.android.systemui")

    /*
     *    Variable
     */
    private var savePostTime: Long = 0
    /**
     * Both are lateinit. vibrator is assigned in onCreate, and vibrateList is filled from
     * VibrateKeywordCache on each vibrate() call, so vibrate() must not run before onCreate.
     */
    private lateinit var vibrator: Vibrator
    private lateinit var vibrateList: ArrayList<String>

    /**
     * isService gates doUnbindService and sendMessageToService. mService holds the Messenger from
     * onServiceConnected and is nulled on disconnect or unbind.
     */
    private var isService = false
    private var mService: Messenger? = null
    /**
     * appList is reloaded from AppSettings for every posted notification. When the set is empty,
     * nothing is recorded.
     */
    private var appList = hashSetOf<String>()
    private var floatSelAppList = hashSetOf<String>()

    /*
     *    Save Info
     */
    private var savePackageName = ""
    /**
     * savePackageName, saveText and savePostTime describe the last notification that passed the
     * duplicate and summary checks. saveTitle is overwritten with the current title early in each
     * recording attempt.
     */
    private var saveTitle = ""
    private var saveText = ""

    override fun onCreate() {
        super.onCreate()
        // The keyword cache is loaded once here, and vibrate() then reads the keywords from that
        // cache.
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        VibrateKeywordCache.getInstance().loadItems(this@NotificationListener)
    }

    override fun onDestroy() {
        super.onDestroy()

        // This does nothing unless isService is true.
        doUnbindService()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        /*
         *    Variables
         */

        val packageName = sbn.packageName
        val appName = AppIconUtil.getAppName(this, packageName)
        val postTime = sbn.postTime
        val notification = sbn.notification
        val extras = notification.extras

        /*
         *    Filter
         */
        filteringPackageNames.forEach {
            // forEach is inline, so this return leaves onNotificationPosted itself, not just the
            // lambda.
            if (it == packageName) {
                AppLogger.infoWithTag(tag, "필터링 packageName : $packageName")
                return
            }
        }
        // Either the phone package posting id 1 or the telecom package posting a clearable
        // notification qualifies, but the drop happens only on Samsung. On other makers such a
        // notification goes on to the app-list check.
        if ((androidPhone == packageName && sbn.id == 1) || (telecom == packageName && sbn.isClearable)) {
            if (samsung == Build.MANUFACTURER.toUpperCase()) {
                AppLogger.infoWithTag(tag, "notification deleteIntent : ${notification.deleteIntent}")
                return
            }
        }

        // The list is re-read on every call, so settings changes take effect at the next
        // notification.
        appList = AppSettings().getAppList(applicationContext)

        if (appList.isNotEmpty()) {
            // Ongoing (non-clearable) notifications from listed apps are not recorded.
            if (appList.contains(packageName) && sbn.isClearable) {
                AppLogger.infoWithTag(tag, "add DB $packageName")

                //일별 광고아이디 체크.
                val today = DateFormatter.getTodayDate()
                val syncDt = AppSettings.getInstance().getSyncDate(this)
                if (today != syncDt) {
                    AppSettings.getInstance().setSyncDate(this, today)

                    val adId = AppSettings.getInstance().getAdId(this)

                    // With a stored ad ID that passes the check, the sync runs at once. Otherwise
                    // the ID is fetched asynchronously, and the sync runs only if the result is
                    // non-blank.
                    if (DateFormatter.isValidAdId(adId)) {
                        requestSync()
                    } else {
                        CommonUtil.getAdvertisingId(this@NotificationListener)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                { t ->
                                    if (!t.isBlank()) {
                                        AppSettings.getInstance().setAdId(
                                            this@NotificationListener,
                                            t
                                        )
                                        requestSync()
                                    }
                                },
                                { e -> e.printStackTrace() }
                            )
                    }
                }

                /**
                 * 매일 애널리틱스 1회전송
                 */
                if (DateFormatter.isNewDay(
                        AppSettings()
                            .getCheckDate(this@NotificationListener)
                    )
                ) {
                    // This is sent only when isNewDay accepts the stored check date, and that date
                    // is then set to now, so later notifications skip it.
                    AnalyticsManager.getInstance()
                        .logEvent(
                            applicationContext,
                            "NotiEvent",
                            "Value",
                            "Noti Receive"
                        )
                    AppSettings()
                        .setCheckDate(this@NotificationListener, System.currentTimeMillis())
                }

                /*
                 *    Same Message
                 */
                var packageNameBefore = ""
                var textBefore = ""

                // Before any notification has been saved, postTimeBefore is 0 and textBefore stays
                // empty. The duplicate test then cannot match, because it requires a non-empty
                // textBefore.
                val postTimeBefore = if (savePostTime != 0L) {
                    packageNameBefore = savePackageName
                    textBefore = saveText
                    savePostTime
                } else {
                    0L
                }

                /*
                 *    Message
                 */
                var text = ""

                // A missing title or text in extras defaults to an empty string.
                if (extras != null) {
                    saveTitle = extras.getCharSequence(Notification.EXTRA_TITLE, "").toString()
                    text = extras.getCharSequence(Notification.EXTRA_TEXT, "").toString()
                }

                // The text comes from EXTRA_TEXT first, then tickerText, then the content-view
                // reflection in getText.
                if (text.isEmpty()) {
                    text = if (notification.tickerText == null || notification.tickerText.isEmpty()
                    ) {
                        getText(sbn)
                    } else {
                        notification.tickerText.toString()
                    }
                }

                // Example: package A posts "hi" at 5000 ms and again at 5600 ms. Since 600 < 1000,
                // the second is dropped. A different package, different text or a 1000 ms gap
                // keeps it.
                if (packageName == packageNameBefore &&
                    textBefore.isNotEmpty() && textBefore == text &&
                    postTime - postTimeBefore < 1000
                ) {
                    //동일한 패키지의 제목(빈문자열)과 내역의 경우 중복된걸로 간주
                    AppLogger.infoWithTag(tag, "same notification postTime :  $postTime")
                    // The return comes before the save* fields are updated, so the earlier
                    // notification stays the reference for the next check.
                    return
                }

                // Summary titles return here, before the save* fields are updated. A regex failure
                // is only printed, and processing goes on.
                try {
                    //메세지 앱(mms등)의 요약(2개의 새 메시지) notification은 제외
                    val pattern1 =
                        "\\d*개의 새 메시지".toRegex()
                    val pattern2 = "새 메시지 \\d*개".toRegex()
                    if (pattern1.containsMatchIn(saveTitle) || pattern2.containsMatchIn(
                            saveTitle
                        )
                    ) {
                        return
                    }

                    //제목의 (2)를 제거
                    val pattern3 = "\\s?\\(\\d*\\)".toRegex()
                    if (pattern3.containsMatchIn(saveTitle)) {
                        saveTitle = pattern3.replace(saveTitle, "")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                /*
                 *    Saving
                 */

                savePackageName = packageName
                // The save* fields are updated even when the empty-title check below then returns.
                saveText = text
                savePostTime = postTime

                /*
                 *    Empty title and text
                 */

                if (saveTitle.isEmpty() && text.isEmpty()) {
                    // Both the title and the text are empty here, so nothing is recorded, though
                    // the duplicate state was already replaced.
                    AppLogger.infoWithTag(tag, "Not Clearable or Acme Call UI")
                    return
                }

                /*
                 *    Insert notification
                 */

                val notiItem = NotiItem()
                // The item's text fields are set on this thread, and handler later adds image
                // paths to the same object before recording it.
                notiItem.setPackageName(packageName)
                notiItem.setAppName(appName.toLowerCase())
                notiItem.setTitle(saveTitle)
                notiItem.setText(text)
                notiItem.setDate(postTime)
                // The chat name is EXTRA_SUB_TEXT when present, otherwise the title with counts
                // already removed.
                var subText = extras?.getString(Notification.EXTRA_SUB_TEXT)
                if (subText == null) {
                    subText = saveTitle
                }
                notiItem.setChatName(subText)

                // Bitmap compression and file writes run on this new thread. Every result goes
                // back through handler, so the item is recorded on the handler's looper.
                Thread(Runnable {
                    /*
                     *    Extras(Large Icon, Picture)
                     */
                    var largeIcon: Bitmap? = notification.largeIcon
                    var picture: Bitmap? = null
                    var innerPicture: Bitmap? = null
                    if (extras != null) {
                        val drawable: Drawable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            val icon = sbn.notification.getLargeIcon()
                            if (icon != null) {
                                icon.loadDrawable(this)
                            } else {
                                getDrawable(R.mipmap.ic_launcher)
                            }
                        } else {
                            getDrawable(R.mipmap.ic_launcher)
                        }
                        // When extras is non-null, the bitmap from notification.largeIcon is
                        // replaced. Below P, or when there is no large icon, the launcher icon is
                        // used. A drawable that holds no bitmap, such as an adaptive icon, leaves
                        // no large icon.
                        largeIcon = (drawable as? BitmapDrawable)?.bitmap

                        // The picture and background are read with safe casts, so a value of
                        // another type becomes null and is skipped.
                        picture = extras.getParcelable(Notification.EXTRA_PICTURE)
                        val extend = extras["android.wearable.EXTENSIONS"] as? Bundle
                        innerPicture = extend?.get("background") as? Bitmap
                    }
                    // The images directory sits in app-private storage. Large icons are written
                    // directly in it, and pictures go in a subdirectory per package.
                    val parent = File(getDir("images", MODE_PRIVATE).absolutePath)
                    if (!parent.exists()) {
                        parent.mkdirs()
                    }

                    // The per-package directory is created whether or not the notification has a
                    // picture.
                    val appImagePath = parent.absolutePath + "/" + packageName
                    val appParent = File(appImagePath)
                    if (!appParent.exists()) {
                        appParent.mkdirs()
                    }

                    if (largeIcon != null) {
                        var fos: FileOutputStream? = null
                        // The file is named by the current time in milliseconds, as in
                        // "<millis>.jpg".
                        val childPath = parent.absolutePath + "/" + System.currentTimeMillis() + ".jpg"
                        val iconChild = File(childPath)
                        var largeIconPath: String
                        try {
                            fos = FileOutputStream(iconChild)
                            largeIcon.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            try {
                                fos?.close()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            // The lookup is inside finally, so it runs even when writing the file
                            // failed, and a path is always produced.
                            val largeIconBefore = NotificationRepository.getOrCreateInstance(this)
                                .getLatestLargeIcon(packageName, notiItem.title)
                            largeIconPath = Uri.fromFile(iconChild).toString()
                            if (largeIconBefore == null) {
                                //첫 노티일 경우

                            } else {
                                val pathBefore = largeIconBefore.substring(7)
                                val fileBefore = File(pathBefore)

                                //동일한 이미지일 경우 지우고 이전 파일을 참조하도록 .
                                if (fileBefore.length() == iconChild.length()) {
                                    // An equal byte length counts as the same image: the new file
                                    // is deleted and the item points at the earlier file, so
                                    // several records can share one file.
                                    iconChild.delete()

                                    largeIconPath = largeIconBefore
                                }
                            }
                        }

                        // The message is sent after the write attempt whether or not it succeeded.
                        val obj = arrayOf<Any?>(notiItem, largeIconPath)
                        val message = handler.obtainMessage(msgLargeIcon, obj)
                        handler.sendMessage(message)
                    }

                    // Pictures are not compared with earlier ones, so each picture gets its own
                    // file in the package directory.
                    if (picture != null) {
                        var fos: FileOutputStream? = null
                        val childPath = appParent.absolutePath + "/" + System.currentTimeMillis() + ".jpg"
                        val iconChild = File(childPath)
                        try {
                            fos = FileOutputStream(iconChild)
                            picture.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            try {
                                fos?.close()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // Sent from finally, so the path is posted even if compression threw.
                            val pictureChild = Uri.fromFile(iconChild).toString()
                            val obj = arrayOf<Any?>(notiItem, pictureChild)
                            val message = handler.obtainMessage(msgPicture, obj)
                            handler.sendMessage(message)
                        }
                    }

                    if (innerPicture != null) {
                        /*
                         *    Inner Picture save
                         */
                        var parentDir = "$appParent/innerPicture"
                        // Wearable backgrounds go in an innerPicture subdirectory under the
                        // package directory.
                        val innerPictureParent = File(parentDir)
                        if (!innerPictureParent.exists()) {
                            innerPictureParent.mkdirs()
                        }
                        parentDir = innerPictureParent.absolutePath + "/" + System.currentTimeMillis() + ".jpg"
                        val innerPictureFile = File(parentDir)
                        var fos: FileOutputStream? = null

                        try {
                            fos = FileOutputStream(innerPictureFile)
                            innerPicture.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            try {
                                fos?.close()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            val inPictureChild = Uri.fromFile(innerPictureFile).toString()

                            /*
                             *    InnerPicture sending message handler
                             */
                            val obj = arrayOf<Any?>(notiItem, inPictureChild)
                            val message = handler.obtainMessage(msgInnerPicture, obj)
                            handler.sendMessage(message)
                        }
                    }

                    // This is sent last. Handler processes messages in order, so any image paths
                    // are set on the item before it is recorded. contentIntent may be null.
                    val obj = arrayOf<Any?>(notiItem, notification.contentIntent)
                    val message = handler.obtainMessage(msgSave, obj)
                    handler.sendMessage(message)
                }).start()
            } else {
                AppLogger.infoWithTag(tag, "doesn't add DB $packageName")
            }
        } else {
            AppLogger.infoWithTag(tag, "App List is Empty")
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        AppLogger.debugWithTag(tag, "NotificationRemoved")

        // Only a removal on the channel named "notification_channel" clears the badge
        // notification; all other removals are only logged.
        if (sbn != null && sbn.notification.channelId != null && "notification_channel" == sbn.notification.channelId) {
            CommonUtil.cancelBadgeNotification(this)
        }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        /*
         *    Request a rebind of the notification listener
         */

        NotificationListenerService.requestRebind(
            ComponentName(
                this,
                NotificationListener::class.java
            )
        )
        // Returning false means onRebind is not called on later binds. requestRebind asks the
        // system to bind this listener again after it is unbound.
        return false
    }

    /*
     *    Get message from the notification's content view actions
     */
    private fun getText(notification: StatusBarNotification): String {
        // getText reads the private fields mActions, value and type by reflection. It returns the
        // value of the last action whose type equals 10, or an empty string when there is no
        // content view, no such action, or any reflection error.
        var notificationText = ""

        try {
            val contentView = notification.notification.contentView
            if (contentView != null) {
                val fields = contentView.javaClass.declaredFields
                for (i in fields.indices) {
                    if ("mActions" == fields[i].name) {
                        fields[i].isAccessible = true
                        // This cast is unchecked, and any ClassCastException is caught by the
                        // outer catch.
                        val actions = fields[i][contentView] as ArrayList<Any>
                        for (action in actions) {
                            val innerFields = action.javaClass.declaredFields
                            var value: Any? = null
                            var type: Int? = null
                            for (innerField in innerFields) {
                                innerField.isAccessible = true
                                if ("value" == innerField.name) {
                                    value = innerField[action]
                                } else if ("type" == innerField.name) {
                                    type = innerField.getInt(action)
                                }
                            }
                            // Later matching actions overwrite earlier ones. A null value becomes
                            // the string "null" through Kotlin's toString on a nullable.
                            if (type != null && type == 10) {
                                notificationText = value.toString()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return notificationText
    }

    /*
    *   Service Request
     */
    @SuppressLint("CheckResult")
    private fun requestSync() {
        // The request is built from device details and the stored ad ID.
        val syncModel = SyncModel()
        syncModel.phModel = CommonUtil.getDeviceModel(this)
        syncModel.appVersion = CommonUtil.getAppVersionName(this)
        syncModel.phTelecom = CommonUtil.getSimCarrier(this)
        syncModel.osVersion = CommonUtil.getOsVersion(this)
        syncModel.lang = CommonUtil.getLanguage(this)
        val adId = AppSettings.getInstance().getAdId(this)
        syncModel.adId = adId

        // If requestSync returns null, nothing is sent. The result is ignored, errors are only
        // printed, and the subscription is not kept.
        NetworkManager.getInstance(this).requestSync(syncModel)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ }) { throwable -> throwable.printStackTrace() }
    }

    /*
     *    Database handler
     */
    val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Every message carries an array of the NotiItem and one payload. A null payload sets
            // the matching field to null.
            val obj = msg.obj as Array<*>
            var contentIntent: PendingIntent? = null
            val notiItem = obj[0] as NotiItem?
            var img: String? = null

            when (msg.what) {
                msgLargeIcon -> {
                    if (obj[1] != null) {
                        img = obj[1] as String
                    }
                    notiItem?.setLargeIcon(img)
                }
                msgPicture -> {
                    if (obj[1] != null) {
                        img = obj[1] as String
                    }
                    notiItem?.setPicture(img)
                }
                msgInnerPicture -> {
                    if (obj[1] != null) {
                        img = obj[1] as String
                    }
                    notiItem?.setInnerPicture(img)
                }
                msgSave -> {
                    // contentIntent stays null when the notification had none, and then nothing is
                    // cached.
                    if (obj[1] != null) {
                        contentIntent = obj[1] as PendingIntent
                    }

                    // Recording any notification turns the main tutorial flag off.
                    val canTutorial =
                        AppSettings()
                            .getCanMainTutorial(this@NotificationListener)
                    if (canTutorial) {
                        AppSettings().setCanMainTutorial(this@NotificationListener, false)
                    }

                    /*
                     *    SQLite insert
                     */
                    NotificationHelper.recordNotification(
                        this@NotificationListener,
                        notiItem
                    )

                    /*
                     *    Save notification content intent
                     */
                    if (contentIntent != null && notiItem != null) PendingIntentCache.getInstance()
                        .addPendingIntent(notiItem.id, contentIntent)
                }
            }
        }
    }

    /*
    *    Service Process
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // On connect, message what=1 is sent with replyTo set to mMessenger, so the service
            // can answer through IncomingHandler.
            mService = Messenger(service)
            val msg = Message.obtain(null, 1)
            msg.replyTo = mMessenger
            mService?.send(msg)
            AppLogger.infoWithTag(tag, "onServiceConnected")
        }

        override fun onServiceDisconnected(className: ComponentName) {
            AppLogger.infoWithTag(tag, "onServiceDisconnected")
            // mService is cleared on disconnect, but isService keeps its value.
            mService = null
        }
    }

    private fun doUnbindService() {
        // Message what=2 is sent before unbinding. If send throws, the unbind is skipped and
        // isService stays true.
        if (isService) {
            try {
                val msg = Message.obtain(null, 2)
                msg.replyTo = mMessenger
                mService?.send(msg)
                unbindService(mConnection)
                isService = false
                mService = null
            } catch (e: RemoteException) {
                AppLogger.errorWithTag(tag, "doUnbindService RemoteException : $e")
            } catch (e: Exception) {
                AppLogger.errorWithTag(tag, "doUnbindService Exception : $e")
            }
        }
    }

    /**
     * Every outgoing message uses this as replyTo, so replies are handled by IncomingHandler.
     */
    internal val mMessenger = Messenger(IncomingHandler())

    private inner class IncomingHandler : Handler() {
        override fun handleMessage(msg: Message) {
            // Message what=2000 from the bound service triggers doUnbindService, and other codes
            // fall through to the default handling.
            if (msg.what == 2000) {
                doUnbindService()
            } else {
                super.handleMessage(msg)
            }
        }
    }

    private fun sendMessageToService(msgType: Int) {
        // The message has an empty Bundle, and a RemoteException is ignored. Nothing is sent
        // unless bound and connected.
        if (isService && mService != null) {
            try {
                val msg = Message.obtain(null, msgType)
                msg.replyTo = mMessenger
                val bundle = Bundle()
                msg.data = bundle
                mService?.send(msg)
            } catch (ignore: RemoteException) {
            }
        }
    }

    private fun toggleNotificationListenerService() {
        // The component is disabled and then enabled again, and DONT_KILL_APP keeps the app
        // process alive across both changes.
        packageManager.setComponentEnabledSetting(
            ComponentName(this@NotificationListener, NotificationListener::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        packageManager.setComponentEnabledSetting(
            ComponentName(this@NotificationListener, NotificationListener::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    private fun vibrate(title: String, text: String, appName: String): Boolean {
        // The first keyword found causes a 5000 ms vibration and a true result. Title and text
        // matching is case-sensitive, while appName is compared with the lower-cased keyword.
        // Example: with keyword "Pay", both the title "Pay done" and the app name "payapp" match.
        vibrateList = VibrateKeywordCache.getInstance().getItems()

        for (s in vibrateList) {
            if (title.contains(s)
                || text.contains(s)
                || appName.contains(s.toLowerCase())
            ) {
                // API 26 and up uses VibrationEffect, and older versions use the duration-only
                // overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(5000, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    vibrator.vibrate(5000)
                }
                return true
            }
        }

        return false
    }

}
