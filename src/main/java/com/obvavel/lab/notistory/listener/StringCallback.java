/*
 * One-method callback that receives a single String through onText.
 */
package com.obvavel.lab.notistory.listener;

public interface StringCallback {
    void onText(String text);
}
