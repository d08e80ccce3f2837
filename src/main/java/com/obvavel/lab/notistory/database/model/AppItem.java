package com.obvavel.lab.notistory.database.model;

import android.graphics.drawable.Drawable;

import f.b.a.e_2;

public final class AppItem {
  @e_2
  private Drawable icon;
  @e_2
  private String appName;
  private int count;
  private boolean selected;
  @e_2
  private String packageName;

  @e_2
  public final Drawable getIcon() {
    return this.icon;
  }

  public final void setIcon( @e_2 Drawable icon){
    this.icon = icon;
  }

  @e_2
  public final String getAppName() {
    return this.appName;
  }

  public final void setAppName(@e_2 String appName){
    this.appName = appName;
  }

  public final int getCount() {
    return this.count;
  }

  public final void setCount( int count){
    this.count = count;
  }

  public final boolean isSelected() {
    return this.selected;
  }

  public final void setSelected(boolean selected){
    this.selected = selected;
  }

  @e_2
  public final String getPackageName() {
    return this.packageName;
  }

  public final void setPackageName(@e_2 String packageName){
    this.packageName = packageName;
  }
}
