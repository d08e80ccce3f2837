/*
 * One-method callback receiving a single boolean checked state through onToggle.
 */
package com.obvavel.lab.notistory.listener;

public interface BooleanCallback {
    void onToggle(boolean isChecked);
}
