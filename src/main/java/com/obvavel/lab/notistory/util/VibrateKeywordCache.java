/*
 * Keeps an in-memory list of keywords, shared through one lazily created instance, that loadItems
 * fills from NotificationRepository's vibrate keywords and that addItem and removeItem edit
 * afterwards.
 */
package com.obvavel.lab.notistory.util;

import android.content.Context;

import com.obvavel.lab.notistory.database.NotificationRepository;

import java.util.ArrayList;

public class VibrateKeywordCache {
    private ArrayList<String> items = new ArrayList<String>();
    private static VibrateKeywordCache instance;

    private VibrateKeywordCache() {
    }

    public static VibrateKeywordCache getInstance() {
        if (instance == null) {
            instance = new VibrateKeywordCache();
        }
        return instance;
    }

    /**
     * Returns the live list, so changes made by the caller also change the cache.
     */
    public ArrayList<String> getItems() {
        return items;
    }

    public void loadItems(Context context) {
        ArrayList<String> keywords = NotificationRepository.getOrCreateInstance(context).getVibrateKeywords();
        // Appends without clearing the list or skipping duplicates, so a second call adds the
        // repository's keywords again.
        items.addAll(keywords);
    }

    public void addItem(String item) {
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public void removeItem(String item) {
        // Removes only the first equal entry; addItem keeps one copy of each item, but loadItems
        // can add repeats.
        items.remove(item);
    }
}
