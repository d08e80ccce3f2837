/*
 * An OrmLite entity with a generated id, a name stored in the column "groupName", and an order.
 * DBHelper creates the first group with order 0 when the database is made. Because headers has an
 * initializer and OrmLite builds rows through the no-argument constructor, queried groups start
 * with an empty list rather than null.
 */
package com.obvavel.lab.notistory.database.model;

import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

/**
 * A user group of apps, shown as one page of the main screen. headers lives only in memory.
 */
public class GroupItem {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Queries must use the column name "groupName", not the field name.
     */
    @DatabaseField(columnName = "groupName")
    String name;

    @DatabaseField
    int order;

    private ArrayList<NotiItemHeader> headers = new ArrayList<>();

    public GroupItem() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public ArrayList<NotiItemHeader> getHeaders() {
        // Returns the live list, so changes made by callers show up here.
        return headers;
    }

    public void setHeaders(ArrayList<NotiItemHeader> headers) {
        this.headers = headers;
    }
}
