/*
 * Static helpers with no shared state. Icon and label lookups go to the package manager and fall
 * back when the package is absent. Image cleanup deletes a per-package folder depth first. The
 * rest convert dp units and build share intents.
 */
package com.obvavel.lab.notistory.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.File;

/**
 * Apps' icons and names from the package manager, the image folders, and a few intents.
 */
public class AppIconUtil {

    /**
     * Returns null, not a default drawable, when the package is not installed, so callers must
     * check for null.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The app's label, or the package name when the app is not installed.
     */
    public static String getAppName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * Removes the package's image folder under dir (pictures and inner pictures).
     */
    public static void deleteImages(Context context, File dir, String packageName) {
        if (packageName == null) return;
        // The folder is dir/<packageName>, directly under dir.
        deleteRecursively(new File(dir, packageName));
    }

    /**
     * Children are removed before their parent because File.delete fails on a non-empty directory.
     * listFiles gives null for a plain file or an unreadable folder, which ends the recursion.
     * Failed deletes are not reported.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static int dpToPx(Context context, int dp) {
        // The cast truncates: 1 dp at density 2.625 gives 2.625, returned as 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Adds the flags to the intent passed in and returns that same instance.
     */
    public static Intent prepareIntent(Activity activity, Intent intent, int flags) {
        return intent.addFlags(flags);
    }

    public static void shareText(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, null);
        // NEW_TASK lets a context that is not an activity start the chooser.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
