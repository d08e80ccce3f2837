/*
 * The two-argument constructor is the only way to set the fields; the no-argument one lets OrmLite
 * build rows from queries. AtvGroupAppList writes one row per selected app.
 */
package com.obvavel.lab.notistory.database.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Links one app package to a group by the group's name.
 */
public class GroupAppItem {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    String groupName;

    @DatabaseField
    String packageName;

    public GroupAppItem() {
    }

    public GroupAppItem(String groupName, String packageName) {
        this.groupName = groupName;
        this.packageName = packageName;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getPackageName() {
        return packageName;
    }
}
