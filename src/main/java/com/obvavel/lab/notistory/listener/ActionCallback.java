/*
 * One-method callback that takes no arguments and returns nothing.
 */
package com.obvavel.lab.notistory.listener;

public interface ActionCallback {
    void onAction();
}
