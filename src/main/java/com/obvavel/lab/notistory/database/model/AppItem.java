/*
 * Mutable row model for one app: icon, display name, package name, an int count and a selection
 * flag. The nullable fields start as null, count at 0 and selected at false. Each getter returns
 * exactly what its setter last stored.
 */
package com.obvavel.lab.notistory.database.model;

import android.graphics.drawable.Drawable;

import org.jetbrains.annotations.Nullable;

public final class AppItem {
  @Nullable
  private Drawable icon;
  @Nullable
  private String appName;
  /**
   * No range is enforced; any int, including a negative one, is kept.
   */
  private int count;
  private boolean selected;
  @Nullable
  private String packageName;

  @Nullable
  public final Drawable getIcon() {
    return this.icon;
  }

  public final void setIcon( @Nullable Drawable icon){
    this.icon = icon;
  }

  @Nullable
  public final String getAppName() {
    return this.appName;
  }

  public final void setAppName(@Nullable String appName){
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

  @Nullable
  public final String getPackageName() {
    return this.packageName;
  }

  public final void setPackageName(@Nullable String packageName){
    this.packageName = packageName;
  }
}
