/*
 * Holds one stored notification as an ORMLite row: its source package and app name, title, text,
 * icon and picture references, chat name, date, and read and favorite flags. Each column is a
 * plain field paired with getters and setters, and toString turns an item into a quoted key-value
 * string for printing. Some accessor names differ from the column names they touch, so queries
 * must use the field names.
 */
package com.obvavel.lab.notistory.database.model;

import com.j256.ormlite.field.DatabaseField;

public class NotiItem {

    /**
     * The database assigns id on insert; leave it 0 on new objects so ORMLite generates one.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Columns other than id are package-private, so classes in this package can read or change
     * them without the setters.
     */
    @DatabaseField
    String packagename;

    @DatabaseField
    String appname;

    @DatabaseField
    String title;

    @DatabaseField
    String msg;

    @DatabaseField
    long smallIcon;

    @DatabaseField
    String largeIconUri;

    @DatabaseField
    String pictureUri;

    @DatabaseField
    String innerPicture;

    @DatabaseField
    String chatName;

    @DatabaseField
    long date;

    /**
     * Sets the column default to false, so rows start out unread.
     */
    @DatabaseField(defaultValue = "false")
    boolean read;

    @DatabaseField
    boolean favorite;

    /**
     * ORMLite creates instances through this no-argument constructor when loading rows, so it has
     * to stay.
     */
    public NotiItem() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSmallIcon(long smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setPackageName(String packagename) {
        this.packagename = packagename;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getPackageName() {
        return packagename;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setAppName(String appname) {
        this.appname = appname;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getAppName() {
        return appname;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Text is kept in the msg column, so a query on message text has to name msg, not text.
     */
    public void setText(String msg) {
        this.msg = msg;
    }

    public String getText() {
        return msg;
    }

    /**
     * The large icon is stored as a string in largeIconUri. The setter does not check its format.
     */
    public void setLargeIcon(String largeIconUri) {
        this.largeIconUri = largeIconUri;
    }

    public long getSmallIcon() {
        return smallIcon;
    }

    /**
     * Stored in pictureUri; toString never prints this value.
     */
    public void setPicture(String pictureUri) {
        this.pictureUri = pictureUri;
    }

    public String getLargeIcon() {
        return largeIconUri;
    }

    public String getPicture() {
        return pictureUri;
    }

    /**
     * innerPicture has a setter but no getter here, so other code reads it through the
     * package-private field.
     */
    public void setInnerPicture(String innerPicture) {
        this.innerPicture = innerPicture;
    }

    public String getChatName() {
        return chatName;
    }

    public void setChatName(String chatName) {
        this.chatName = chatName;
    }

    public long getDate() {
        return date;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Builds a JSON-like string with every value in quotes; the picture entry always prints null
     * rather than pictureUri.
     */
    @Override
    public String toString() {
        // Each value is appended as is, so a null field prints as the text null inside quotes; for
        // example, a null title gives "title":"null".
        StringBuilder str = new StringBuilder()
            .append("{")
            .append("\"id\":\"").append(this.id).append("\", ")
            .append("\"packagename\":\"").append(this.packagename).append("\", ")
            .append("\"appname\":\"").append(this.appname).append("\", ")
            .append("\"title\":\"").append(this.title).append("\", ")
            .append("\"msg\":\"").append(this.msg).append("\", ")
            .append("\"smallIcon\":\"").append(this.smallIcon).append("\", ")
            .append("\"largeIconUri\":\"").append(this.largeIconUri).append("\", ")
            .append("\"picture\":\"").append("null").append("\", ")
            .append("\"date\":\"").append(this.date).append("\", ")
            .append("\"read\":\"").append(this.read).append("\", ")
            .append("\"favorite\":\"").append(this.favorite).append("}");
        return str.toString();
    }
}
