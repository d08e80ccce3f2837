/*
 * Keeps one past search text and its long date as an ORMLite row whose id is generated on insert.
 */
package com.obvavel.lab.notistory.database.model;

import com.j256.ormlite.field.DatabaseField;

public class RecentSearchItem {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    String searchtext;

    @DatabaseField
    long date;

    public String getSearchText() {
        return searchtext;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setSearchText(String searchtext) {
        this.searchtext = searchtext;
    }

    /**
     * ORMLite builds rows through this no-argument constructor when it reads them.
     */
    public RecentSearchItem() {

    }

    public long getDate() {
        return date;
    }
}
