/*
 * Two-outcome callback: onResult carries a yes/no flag and an object, onCancel carries nothing.
 */
package com.obvavel.lab.notistory.listener;

public interface ResultCallback {
    void onResult(boolean isYes, Object obj);
    void onCancel();
}
