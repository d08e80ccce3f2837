/*
 * Callback handing a single KeywordItem to its implementer via onKeyword.
 */
package com.obvavel.lab.notistory.listener;

import com.obvavel.lab.notistory.database.model.KeywordItem;

public interface KeywordCallback{
    void onKeyword(KeywordItem keywordItem);
}
