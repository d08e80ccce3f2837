/*
 * Checks that an intent carries every named extra. A null intent or null bundle fails, and an
 * empty key list passes.
 */
package com.obvavel.lab.notistory.util;

import android.content.Intent;

public class ExtrasUtil {

    public static boolean hasAllExtras(Intent intent, String... keys) {
        if (intent == null || intent.getExtras() == null) return false;
        for (String key : keys) {
            if (!intent.getExtras().containsKey(key)) return false;
        }
        return true;
    }
}
