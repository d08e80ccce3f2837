/*
 * Reads the manifest's requested permissions through GET_PERMISSIONS and checks each with
 * checkSelfPermission, stopping at the first one not granted.
 */
package com.obvavel.lab.notistory.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PermissionChecker {

    /**
     * True when any permission that the manifest asks for is not granted to the app.
     */
    public static boolean isPermissionDenied(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            // An app that requests no permissions counts as having them all granted.
            if (info.requestedPermissions == null) return false;
            for (String permission : info.requestedPermissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to read this app's own package info is treated as a denial.
            return true;
        }
        return false;
    }
}
