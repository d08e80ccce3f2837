/*
 * Provides device and app facts (model, OS version, language, carrier, app version, advertising
 * id), the two notification channels and the single badge notification. It also builds
 * PendingIntents that start a foreground service, plus a few user-facing intents and toasts.
 * createNotificationChannel has to run before anything posts to NOTIFICATION_CHANNEL or
 * NOTIFICATION_BADGE_CHANNEL, because on Android O and later posts to an unknown channel are not
 * shown. showNewNotification and cancelBadgeNotification share BADGE_NOTIFICATION_ID, so each post
 * replaces the last one. getAdvertisingId is the only asynchronous call; the rest run on the
 * caller's thread.
 */
package com.obvavel.lab.notistory.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvavel.lab.notistory.R;
import com.obvavel.lab.notistory.constant.AppConstants;

import java.util.Locale;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

public class CommonUtil {
    /**
     * A fixed id lets a new badge post replace the old one and lets cancel find it; AnalyzeService
     * posts under id 2, so the two never collide.
     */
    private static final int BADGE_NOTIFICATION_ID = 1;

    /**
     * Both channels use IMPORTANCE_LOW, so their notifications arrive without sound. Creating a
     * channel that already exists does not reset the importance the user chose.
     */
    public static void createNotificationChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(AppConstants.NOTIFICATION_CHANNEL,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(AppConstants.NOTIFICATION_BADGE_CHANNEL,
                context.getString(R.string.STR_notification_badge_set), NotificationManager.IMPORTANCE_LOW));
    }

    public static PendingIntent getForegroundServicePendingIntent(Context context, int requestCode, Intent intent, int flags) {
        // getForegroundService exists from Android O on, and the started service must then call
        // startForeground, as AnalyzeService does. Older versions start it as an ordinary service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, requestCode, intent, flags);
        }
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /**
     * Posts, or replaces, the one badge notification carrying the unread count. It is cancelled
     * while the badge setting is off or nothing is unread.
     */
    public static void showNewNotification(Context context, int count) {
        // A count of zero or below cancels instead of posting an empty badge. For example, count 0
        // removes the notification even while the setting is on.
        if (!AppSettings.getInstance().isNotificationBadgeOnOff(context) || count <= 0) {
            cancelBadgeNotification(context);
            return;
        }
        String text = context.getString(R.string.STR_badge_unread, count);
        // setNumber passes the count to launchers that show a number on the app icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppConstants.NOTIFICATION_BADGE_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setNumber(count);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying with the same id replaces the earlier badge notification in place.
        manager.notify(BADGE_NOTIFICATION_ID, builder.build());
    }

    public static void cancelBadgeNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(BADGE_NOTIFICATION_ID);
    }

    /**
     * Emits the advertising id, read off the main thread.
     */
    public static Single<String> getAdvertisingId(Context context) {
        // The application context is captured so the deferred callable does not keep an activity
        // alive.
        final Context appContext = context.getApplicationContext();
        // getAdvertisingIdInfo blocks, hence subscribeOn(io). Nothing runs until someone
        // subscribes, and exceptions thrown by the lookup reach the subscriber as onError.
        return Single.fromCallable(() -> AdvertisingIdClient.getAdvertisingIdInfo(appContext).getId())
                .subscribeOn(Schedulers.io());
    }

    public static String getDeviceModel(Context context) {
        return Build.MODEL;
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguage(Context context) {
        return Locale.getDefault().getLanguage();
    }

    public static String getSimCarrier(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // When no telephony service is available, an empty string is returned instead.
        return manager == null ? "" : manager.getNetworkOperatorName();
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Returns 0 when the app's own package lookup fails.
     */
    public static long getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void sendFeedbackEmail(Activity activity, String title, String message, String chooserTitle) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + AppConstants.SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Tells the user when Google Play services, which the ads and remote config use, is missing.
     */
    public static void showPlayServicesError(Context context, Activity activity) {
        try {
            // Only whether the package is installed is checked, not its version.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            MessageUtil.showShortToast(activity, activity.getString(R.string.STR_play_services_error));
        }
    }

    public static void toggleKeyboard(View view, boolean hide) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) return;
        if (hide) {
            // Hiding needs the window token of the view; showing uses SHOW_IMPLICIT, an implicit
            // request.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
