/*
 * Maps integer IDs to PendingIntents in one process-wide LruCache of at most 1000 entries,
 * dropping the least recently used entry when full. Both reads and insertions lock on the cache
 * itself.
 */
package com.obvavel.lab.notistory.util;

import android.app.PendingIntent;
import android.util.LruCache;

public class PendingIntentCache {
    private final LruCache<Integer, PendingIntent> pendingIntents = new LruCache<>(1000);
    private static PendingIntentCache instance;

    private PendingIntentCache() {}

    public static synchronized PendingIntentCache getInstance() {
        if (instance == null) {
            instance = new PendingIntentCache();
        }

        return instance;
    }

    public PendingIntent getPendingIntent(int id) {
        synchronized (pendingIntents) {
            return pendingIntents.get(id);
        }
    }

    /**
     * Inserts only when the ID has no entry yet and then returns true; an existing entry is kept
     * and false is returned, so adding again never replaces one.
     */
    public boolean addPendingIntent(int id, PendingIntent pendingIntent) {
        synchronized (pendingIntents) {
            if (pendingIntents.get(id) == null) {
                pendingIntents.put(id, pendingIntent);
                return true;
            }
        }

        return false;
    }
}
