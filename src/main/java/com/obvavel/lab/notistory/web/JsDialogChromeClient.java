/*
 * Replaces WebView's JavaScript alert and confirm popups with dialogs built by MessageUtil on the
 * stored activity. Each handler returns true, which tells WebView the app owns the dialog. The
 * JsResult is then resolved from the button listener when the user taps a button, and that
 * listener also dismisses the dialog.
 */
package com.obvavel.lab.notistory.web;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obvavel.lab.notistory.R;
import com.obvavel.lab.notistory.util.MessageUtil;

public class JsDialogChromeClient extends WebChromeClient {

    public JsDialogChromeClient(Activity activity) {
        this.activity = activity;
    }

    public Activity activity;

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // With no usable activity the call is still reported as handled, and no dialog appears.
        if (activity == null || activity.isFinishing()) {
            return true;
        }

        MessageUtil messageUtil = new MessageUtil();
        messageUtil.buildDialog(activity, -1, "", message, false, activity.getString(R.string.STR_btn_confirm)).show();
        messageUtil.setOnButtonClickListener(new MessageUtil.DialogButtonListener() {
            @Override
            public void onButtonClick(DialogInterface dialog, int which) {
                result.confirm();
                dialog.dismiss();
            }
        });

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        if (activity == null || activity.isFinishing()) {
            return true;
        }

        MessageUtil messageUtil = new MessageUtil();
        messageUtil.buildDialog(activity, -1, activity.getString(R.string.STR_btn_confirm), message, false, activity.getString(R.string.STR_btn_confirm),
                activity.getString(R.string.STR_btn_cancel)).show();
        messageUtil.setOnButtonClickListener(new MessageUtil.DialogButtonListener() {
            @Override
            public void onButtonClick(DialogInterface dialog, int which) {
                // A which value of 1 confirms and every other value cancels. The page's confirm()
                // call therefore gets true only for the button that MessageUtil reports as 1.
                if (which == 1) {
                    result.confirm();
                } else {
                    result.cancel();
                }
                dialog.dismiss();
            }
        });

        return true;
    }
}
