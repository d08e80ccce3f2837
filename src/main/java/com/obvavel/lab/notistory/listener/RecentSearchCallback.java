/*
 * Callback handing a single RecentSearchItem to its implementer via onRecentSearch.
 */
package com.obvavel.lab.notistory.listener;

import com.obvavel.lab.notistory.database.model.RecentSearchItem;

public interface RecentSearchCallback {
    void onRecentSearch(RecentSearchItem recentSearchItem);
}
