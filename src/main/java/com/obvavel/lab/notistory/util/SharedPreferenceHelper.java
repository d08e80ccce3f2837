/*
 * Base class of typed helpers over Android SharedPreferences, where every call names the
 * preferences file and key, and the file is opened in private mode from the given context. Each
 * reader and writer falls back when the context is null: writers skip the write, and readers
 * return a fixed value rather than the caller's default. JSON values are stored as their string
 * form and parsed back on read, giving null when absent or unparsable. Writes go through apply,
 * except removeKeys, which uses commit.
 */
package com.obvavel.lab.notistory.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferenceHelper {
    /**
     * Returns null for a null or empty string, and also, after printing the stack trace, for text
     * that is not a JSON array.
     */
    private JSONArray parseJsonArray(String jsonString) {
        JSONArray jsonArray = null;

        if (jsonString != null && !"".equals(jsonString)) {
            try {
                jsonArray = new JSONArray(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }

    private JSONObject parseJsonObject(String jsonString) {
        JSONObject jsonObject = null;

        if (jsonString != null && !"".equals(jsonString)) {
            try {
                jsonObject = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    protected void putString(Context context,
                             String prefsName,
                             String key,
                             String value) {
        // apply changes the in-memory values at once and writes them to disk in the background.
        SharedPreferences preferences = getPreferences(context, prefsName);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    protected void putStringSet(Context context, String prefsName, String key, Set<String> set) {
        SharedPreferences preferences = getPreferences(context, prefsName);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet(key, set);
            editor.apply();
        }
    }

    protected void removeKey(Context context, String prefsName,
                                String key) {
        removeKeys(context, prefsName, new String[]{key});
    }

    /**
     * Removes all the given keys with one editor and commits synchronously, so the removal is on
     * disk when this returns.
     */
    protected void removeKeys(Context context, String prefsName, String[] keys) {
        SharedPreferences preferences = getPreferences(context, prefsName);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            for (int i = 0; i < keys.length; i++) {
                editor.remove(keys[i]);
            }

            editor.commit();
        }
    }

    /**
     * Returns null for a null context, and every other method checks for that null to skip its
     * work.
     */
    protected SharedPreferences getPreferences(Context context, String prefsName) {
        SharedPreferences preferences = null;

        if (context != null) {
            preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }

        return preferences;
    }


    protected HashMap<String, ?> getAll(Context context, String prefsName) {
        HashMap<String, ?> result = null;

        SharedPreferences preferences = getPreferences(context, prefsName);
        if (preferences != null) {
            result = (HashMap<String, ?>) preferences.getAll();
        }

        return result;
    }

    protected boolean getBoolean(Context context, String prefsName, String key) {
        return getBooleanOrDefault(context, prefsName, key, false);
    }

    /**
     * With a null context this returns false, not defValue, so getBooleanOrDefault(null, name,
     * key, true) gives false.
     */
    protected boolean getBooleanOrDefault(Context context, String prefsName,
                                                    String key, boolean defValue) {
        boolean result = false;

        SharedPreferences preferences = getPreferences(context, prefsName);
        if (preferences != null) {
            result = preferences.getBoolean(key, defValue);
        }

        return result;
    }


    protected float getFloat(Context context, String prefsName, String key) {
        return getFloatOrDefault(context, prefsName, key, 0f);
    }


    /**
     * Returns -1f for a null context, so getFloat's default of 0f applies only when the file can
     * be opened.
     */
    protected float getFloatOrDefault(Context context, String prefsName,
                                                String key, float defValue) {
        float result = -1f;

        SharedPreferences preferences = getPreferences(context, prefsName);
        if (preferences != null) {
            result = preferences.getFloat(key, defValue);
        }

        return result;
    }


    protected int getInt(Context context, String prefsName, String key) {
        return getIntOrDefault(context, prefsName, key, 0);
    }


    /**
     * With a null context this returns -1, not defValue, so AppSettings.getFloatingPosX would give
     * -1 rather than the screen width.
     */
    protected int getIntOrDefault(Context context, String prefsName,
                                            String key, int defValue) {
        int result = -1;

        SharedPreferences preferences = getPreferences(context, prefsName);
        if (preferences != null) {
            result = preferences.getInt(key, defValue);
        }

        return result;
    }


    protected JSONArray getJsonArray(Context context, String prefsName, String key) {
        String result = getString(context, prefsName, key);

        return parseJsonArray(result);
    }


    protected JSONObject getJsonObject(Context context, String prefsName,
                                                String key) {
        String result = getString(context, prefsName, key);

        return parseJsonObject(result);
    }


    /**
     * Takes no default: a missing key, a null context and a stored -1 all read as -1.
     */
    protected long getLong(Context context, String prefsName, String key) {
        long result = -1;

        SharedPreferences preferences = getPreferences(context, prefsName);
        if (preferences != null) {
            result = preferences.getLong(key, -1);
        }

        return result;
    }

    protected String getString(Context context, String prefsName, String key) {
        return getStringOrDefault(context, prefsName, key, null);
    }


    /**
     * A null context gives null whatever defValue is passed.
     */
    protected String getStringOrDefault(Context context, String prefsName,
                                                  String key, String defValue) {
        String result = null;

        SharedPreferences preferences = getPreferences(context, prefsName);
        if (preferences != null) {
            result = preferences.getString(key, defValue);
        }

        return result;
    }


    /**
     * A missing key yields a new empty HashSet, and null is returned only when the context is
     * null.
     */
    protected HashSet<String> getStringSet(Context context, String prefsName, String key) {
        HashSet<String> result = null;

        SharedPreferences preferences = getPreferences(context, prefsName);
        if (preferences != null) {
            result = (HashSet<String>) preferences.getStringSet(key, new HashSet<String>());
        }

        return result;
    }


    /**
     * Removes every key in the map's key set and ignores its values, so a map from getAll can be
     * passed to clear those entries in one apply.
     */
    protected void removeAll(Context context, String prefsName, HashMap<String, ?> data) {
        SharedPreferences preferences = getPreferences(context, prefsName);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            for (String key : data.keySet()) {
                editor.remove(key);
            }
            editor.apply();
        }
    }


    //////////////////////////////////////////////////////////////////////
    // put functions
    //////////////////////////////////////////////////////////////////////

    protected void putBoolean(Context context, String prefsName, String key, boolean value) {
        SharedPreferences preferences = getPreferences(context, prefsName);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }


    protected void putFloat(Context context, String prefsName, String key, float value) {
        SharedPreferences preferences = getPreferences(context, prefsName);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat(key, value);
            editor.apply();
        }
    }


    protected void putInt(Context context, String prefsName, String key, int value) {
        SharedPreferences preferences = getPreferences(context, prefsName);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }


    protected void putJsonArray(Context context, String prefsName, String key,
                                JSONArray value) {
        // A null value writes nothing and leaves any earlier value under the key.
        if (value != null) {
            putString(context, prefsName, key, value.toString());
        }
    }

    protected void putJsonObject(Context context, String prefsName, String key,
                                 JSONObject value) {
        if (value != null) {
            putString(context, prefsName, key, value.toString());
        }
    }


    protected void putLong(Context context, String prefsName, String key, long value) {
        SharedPreferences preferences = getPreferences(context, prefsName);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(key, value);
            editor.apply();
        }
    }

    /**
     * Writes each entry according to its runtime type, all in one apply; values of other types,
     * such as string sets or null, are skipped without error.
     */
    protected void putAll(Context context, String prefsName, HashMap<String, ?> map) {
        SharedPreferences preferences = getPreferences(context, prefsName);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            for (String key : map.keySet()) {
                Object value = map.get(key);

                if (value instanceof Integer) {
                    editor.putInt(key, (int) value);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (boolean) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (float) value);
                }
            }
            editor.apply();
        }
    }
}
