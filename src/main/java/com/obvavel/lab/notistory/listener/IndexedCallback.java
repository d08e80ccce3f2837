/*
 * Callback receiving an int index and an untyped Object value.
 */
package com.obvavel.lab.notistory.listener;

public interface IndexedCallback {
    void onItem(int index, Object value);
}
