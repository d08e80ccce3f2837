/*
 * Keeps the app's settings and flags as typed values in one private SharedPreferences file, each
 * under a fixed key constant. Each getter and setter passes that file name and its own key to the
 * inherited helpers, and each getter supplies the value returned while its key is unset, for
 * example true for the first-run flags. A lazily created shared instance is offered, but the class
 * holds no per-object state, so directly constructed objects such as the ones AppLogger creates
 * behave the same.
 */
package com.obvavel.lab.notistory.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * SharedPreferenceHelper's subclass
 */
public class AppSettings extends SharedPreferenceHelper {
    /**
     * Every accessor here reads and writes this one file, so containsApp also sees all the setting
     * keys listed below.
     */
    private static final String PREFS_NAME = "com.example.settings";
    /**
     * Holds the boolean read by isDebugEnable; DEBUG_KEY is a separate string value under another
     * key.
     */
    public static final String DEBUG_ENABLE_KEY = "SPU_K_IS_DEBUG_ENABLE";
    public static final String DEBUG_KEY = "SPU_K_DEBUG";
    public static final String APP_LIST_KEY = "SPU_APP_LIST";
    public static final String FLOAT_SEL_APP_LIST_KEY = "SPU_FLOAT_SEL_APP_LIST";
    public static final String FLOAT_SEL_IS_FIRST_KEY = "SPU_FLOAT_SEL_IS_FIRST";
    public static final String IS_FIRST_KEY = "SPU_IS_FIRST";
    public static final String IS_GROUP_FIRST_KEY = "SPU_IS_GROUP_FIRST";
    public static final String CAN_MAIN_TUTORIAL_KEY = "SPU_CAN_MAIN_TUTORIAL";
    public static final String IS_TUTORIAL_FIRST_KEY = "SPU_IS_TUTORIAL_FIRST";
    public static final String IS_UPDATE_USER_KEY = "SPU_IS_UPDATE_USER";
    public static final String IS_TERM_CHECK_KEY = "SPU_IS_TERM_CHECK";
    public static final String FLOATING_POS_X_KEY = "SPU_FLOATING_POS_X";
    public static final String FLOATING_POS_Y_KEY = "SPU_FLOATING_POS_Y";
    public static final String FLOATING_LOC_LEFT_KEY = "SPU_FLOATING_LOC_LEFT";
    public static final String FLOATING_ON_OFF_KEY = "SPU_FLOATING_ON_OFF";
    public static final String FLOATING_KEEP_ON_OFF_KEY = "SPU_FLOATING_KEEP_ON_OFF";
    public static final String FLOATING_FIRST_KEY = "SPU_FLOATING_FIRST";
    public static final String NOTIFICATION_BADGE_ON_OFF_KEY = "SPU_NOTIFICATION_BADGE_ON_OFF";
    public static final String START_COUNT_KEY = "SPU_START_COUNT";
    public static final String CHECK_DATE_KEY = "SPU_CHECK_DATE";
    public static final String ADID_KEY = "SPU_ADID";
    public static final String SYNC_DATE_KEY = "SPU_SYNC_DATE";
    public static final String NOTIFICATION_COUNT_KEY = "SPU_NOTIFICATION_COUNT";

    private static AppSettings instance;

    /**
     * Created on the first call and reused afterwards.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }

        return instance;
    }

    /**
     * Returns an empty string while no ad ID has been stored.
     */
    public String getAdId(Context context) {
        return getStringOrDefault(context, PREFS_NAME, ADID_KEY, "");
    }

    /**
     * Returns an empty set while the key is absent, and null only when the context is null.
     */
    public HashSet<String> getAppList(Context context) {
        return getStringSet(context, PREFS_NAME, APP_LIST_KEY);
    }

    /**
     * The helper returns a primitive, so this boxed Boolean is never null; the default is true
     * while unset.
     */
    public Boolean getCanMainTutorial(Context context) {
        return getBooleanOrDefault(context, PREFS_NAME, CAN_MAIN_TUTORIAL_KEY, true);
    }

    /**
     * Returns -1 both while no date has been stored and when the context is null, because the
     * helper's getLong uses -1 for both cases.
     */
    public long getCheckDate(Context context) {
        return getLong(context, PREFS_NAME, CHECK_DATE_KEY);
    }

    public String getDebug(Context context) {
        return getStringOrDefault(context, PREFS_NAME, DEBUG_KEY, "");
    }

    public HashSet<String> getFloatSelAppList(Context context) {
        return getStringSet(context, PREFS_NAME, FLOAT_SEL_APP_LIST_KEY);
    }

    public Boolean getFloatSelIsFirst(Context context) {
        return getBooleanOrDefault(context, PREFS_NAME, FLOAT_SEL_IS_FIRST_KEY, true);
    }

    /**
     * Defaults to true, like isFloatingOnOff, while isFloatingKeepOnOff and isFloatingLocLeft
     * default to false.
     */
    public boolean isFloatingFirst(Context context) {
        return getBooleanOrDefault(context, PREFS_NAME, FLOATING_FIRST_KEY, true);
    }

    public boolean isFloatingKeepOnOff(Context context) {
        return getBooleanOrDefault(context, PREFS_NAME, FLOATING_KEEP_ON_OFF_KEY, false);
    }

    public boolean isFloatingLocLeft(Context context) {
        return getBooleanOrDefault(context, PREFS_NAME, FLOATING_LOC_LEFT_KEY, false);
    }

    public boolean isFloatingOnOff(Context context) {
        return getBooleanOrDefault(context, PREFS_NAME, FLOATING_ON_OFF_KEY, true);
    }

    /**
     * An unset X defaults to the screen width, so on a screen 1080 pixels wide this returns 1080
     * until a position is saved.
     */
    public int getFloatingPosX(Context context) {
        return getIntOrDefault(context,
                PREFS_NAME,
                FLOATING_POS_X_KEY,
                DisplayUtil.getScreenWidth(context));
    }

    /**
     * An unset Y defaults to half the screen height using integer division, so 1920 gives 960 and
     * 1921 also gives 960.
     */
    public int getFloatingPosY(Context context) {
        return getIntOrDefault(context,
                PREFS_NAME,
                FLOATING_POS_Y_KEY,
                DisplayUtil.getScreenHeight(context) / 2);
    }

    public Boolean getIsFirst(Context context) {
        return getBooleanOrDefault(context, PREFS_NAME, IS_FIRST_KEY, true);
    }

    public Boolean getIsGroupFirst(Context context) {
        return getBooleanOrDefault(context, PREFS_NAME, IS_GROUP_FIRST_KEY, true);
    }

    /**
     * Defaults to false, unlike the other Is flags here, which default to true.
     */
    public Boolean getIsTermCheck(Context context) {
        return getBooleanOrDefault(context, PREFS_NAME, IS_TERM_CHECK_KEY, false);
    }

    public Boolean getIsTutorialFirst(Context context) {
        return getBooleanOrDefault(context, PREFS_NAME, IS_TUTORIAL_FIRST_KEY, true);
    }

    public Boolean getIsUpdateUser(Context context) {
        return getBooleanOrDefault(context, PREFS_NAME, IS_UPDATE_USER_KEY, true);
    }

    public boolean isNotificationBadgeOnOff(Context context) {
        return getBooleanOrDefault(context, PREFS_NAME, NOTIFICATION_BADGE_ON_OFF_KEY, true);
    }

    /**
     * Returns 0 until a count is saved; increasing it takes a read here followed by setStartCount.
     */
    public int getStartCount(Context context) {
        return getIntOrDefault(context, PREFS_NAME, START_COUNT_KEY, 0);
    }

    public String getSyncDate(Context context) {
        return getStringOrDefault(context, PREFS_NAME, SYNC_DATE_KEY, "");
    }

    /**
     * AppLogger.initialize reads this value, and because it is false while unset, logging starts
     * off.
     */
    public boolean isDebugEnable(Context context) {
        return getBooleanOrDefault(context, PREFS_NAME, DEBUG_ENABLE_KEY, false);
    }

    /**
     * Tests whether the given string exists as a key of any type in this settings file, not
     * whether it is in the set stored under APP_LIST_KEY.
     */
    public boolean containsApp(Context context, String app) {
        SharedPreferences preferences = getPreferences(context, PREFS_NAME);
        return preferences.contains(app);
    }

    // setters
    public void setAdId(Context context, String value) {
        // Setters write through apply, so getters see the new value at once while the disk write
        // finishes in the background.
        putString(context, PREFS_NAME, ADID_KEY, value);
    }

    public void setAppList(Context context, Set<String> value) {
        putStringSet(context, PREFS_NAME, APP_LIST_KEY, value);
    }

    /**
     * The Boolean is unboxed for putBoolean's primitive parameter, so passing null throws
     * NullPointerException; the same holds for every setter here that takes a Boolean.
     */
    public void setCanMainTutorial(Context context, Boolean value) {
        putBoolean(context, PREFS_NAME, CAN_MAIN_TUTORIAL_KEY, value);
    }

    public void setCheckDate(Context context, long value) {
        putLong(context, PREFS_NAME, CHECK_DATE_KEY, value);
    }

    public void setDebug(Context context, String value) {
        putString(context, PREFS_NAME, DEBUG_KEY, value);
    }

    /**
     * AppLogger.setupDebugMode calls this before re-reading the flag through isDebugEnable.
     */
    public void setDebugEnable(Context context, boolean value) {
        putBoolean(context, PREFS_NAME, DEBUG_ENABLE_KEY, value);
    }

    public void setFloatSelAppList(Context context, Set<String> value) {
        putStringSet(context, PREFS_NAME, FLOAT_SEL_APP_LIST_KEY, value);
    }

    public void setFloatSelIsFirst(Context context, Boolean value) {
        putBoolean(context, PREFS_NAME, FLOAT_SEL_IS_FIRST_KEY, value);
    }

    public void setFloatingFirst(Context context, boolean value) {
        putBoolean(context, PREFS_NAME, FLOATING_FIRST_KEY, value);
    }

    public void setFloatingKeepOnOff(Context context, boolean on) {
        putBoolean(context, PREFS_NAME, FLOATING_KEEP_ON_OFF_KEY, on);
    }

    public void setFloatingLocLeft(Context context, boolean value) {
        putBoolean(context, PREFS_NAME, FLOATING_LOC_LEFT_KEY, value);
    }

    public void setFloatingOnOff(Context context, boolean on) {
        putBoolean(context, PREFS_NAME, FLOATING_ON_OFF_KEY, on);
    }

    public void setFloatingPosX(Context context, int value) {
        putInt(context, PREFS_NAME, FLOATING_POS_X_KEY, value);
    }

    public void setFloatingPosY(Context context, int value) {
        putInt(context, PREFS_NAME, FLOATING_POS_Y_KEY, value);
    }

    public void setIsFirst(Context context, Boolean value) {
        putBoolean(context, PREFS_NAME, IS_FIRST_KEY, value);
    }

    public void setIsGroupFirst(Context context, Boolean value) {
        putBoolean(context, PREFS_NAME, IS_GROUP_FIRST_KEY, value);
    }

    public void setIsTermCheck(Context context, Boolean value) {
        putBoolean(context, PREFS_NAME, IS_TERM_CHECK_KEY, value);
    }

    public void setIsTutorialFirst(Context context, Boolean value) {
        putBoolean(context, PREFS_NAME, IS_TUTORIAL_FIRST_KEY, value);
    }

    public void setIsUpdateUser(Context context, Boolean value) {
        putBoolean(context, PREFS_NAME, IS_UPDATE_USER_KEY, value);
    }

    public void setNotificationBadgeOnOff(Context context, boolean on) {
        putBoolean(context, PREFS_NAME, NOTIFICATION_BADGE_ON_OFF_KEY, on);
    }

    public void setStartCount(Context context, int value) {
        putInt(context, PREFS_NAME, START_COUNT_KEY, value);
    }

    public void setSyncDate(Context context, String value) {
        putString(context, PREFS_NAME, SYNC_DATE_KEY, value);
    }
}
