/*
 * Holds one per-app summary of stored notifications as an ORMLite row. The annotated fields are
 * read and written as columns, and the other fields are set by callers through the setters.
 * toString prints every field, including the in-memory ones, as a JSON-like string.
 */
package com.obvavel.lab.notistory.database.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Only id, packagename, appname, title and date are columns; item and unReadCount live only in memory and
 * come back empty after a load.
 */
public class NotiItemHeader {

    /**
     * ORMLite fills this on insert because of generatedId, so a header that has not been created
     * yet still holds 0.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    String packagename;

    @DatabaseField
    String appname;

    /**
     * Not a column: it must be set again with setLatestNoti after loading.
     */
    private NotiItem item;

    @DatabaseField
    long date;

    @DatabaseField
    String title;

    /**
     * -1 means no count has been set yet; a header built by a load also starts at -1, since
     * ORMLite never writes this field.
     */
    int unReadCount = -1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setLatestNoti(NotiItem item) {
        this.item = item;
    }

    public void setPackageName(String packagename) {
        this.packagename = packagename;
    }

    public String getPackageName() {
        return packagename;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    public void setAppName(String appname) {
        this.appname = appname;
    }

    public String getAppName() {
        return appname;
    }

    public long getDate() {
        return date;
    }

    public NotiItem getLatestNoti() {
        return item;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    @Override
    public String toString() {
        // item is appended through its own toString, or as the text null when no latest
        // notification has been set.
        StringBuilder str = new StringBuilder()
                .append("{")
                .append("\"id\":\"").append(this.id).append("\", ")
                .append("\"name\":\"").append(this.packagename).append("\", ")
                .append("\"appname\":\"").append(this.appname).append("\", ")
                .append("\"date\":\"").append(this.date).append("\", ")
                .append("\"unReadCnt\":\"").append(this.unReadCount)
                .append(", \"item\":").append(this.item)
                .append("}");
        return str.toString();
    }
}
