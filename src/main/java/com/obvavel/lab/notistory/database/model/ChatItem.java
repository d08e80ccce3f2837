/*
 * An OrmLite entity whose annotated fields are the stored columns; the database assigns id on
 * insert and it has no setter. The fields are package-private, so code in this package can also
 * set them directly. ChatListAdapter shows unreadCount only when it is above zero and shows an
 * empty time when date is zero or less.
 */
package com.obvavel.lab.notistory.database.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * One chat room of an app (the notis' chat name). latestNoti lives only in memory and is attached
 * by the repository after a load.
 */
public class ChatItem {

    /**
     * Stays 0 until the row is created in the database.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    String packageName;

    @DatabaseField
    String chatName;

    @DatabaseField
    long date;

    @DatabaseField
    String lastMessage;

    @DatabaseField
    int unreadCount;

    /**
     * ChatListAdapter shows lastMessage while this is null, which is its state after a plain
     * query.
     */
    private NotiItem latestNoti;

    public ChatItem() {
    }

    public int getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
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

    public void setDate(long date) {
        this.date = date;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public NotiItem getLatestNoti() {
        return latestNoti;
    }

    public void setLatestNoti(NotiItem latestNoti) {
        this.latestNoti = latestNoti;
    }
}
