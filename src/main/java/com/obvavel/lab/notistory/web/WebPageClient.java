/*
 * Keeps navigation inside the WebView. Mailto links go to an ACTION_SENDTO intent on the activity,
 * and every other URL is loaded into the same view. After each page finishes loading, an optional
 * Handler receives an empty message with what set to 0.
 */
package com.obvavel.lab.notistory.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvavel.lab.notistory.util.AppLogger;

public class WebPageClient extends WebViewClient {

    public WebPageClient(Activity activity){
        this.activity = activity;
    }

    private Activity activity = null;

    private Handler handler = null;

    /**
     * Can be set or replaced at any time; null turns off the page-finished message.
     */
    public void setHandler(Handler handler){
        this.handler = handler;
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        super.onPageFinished(view, url);

        if (handler != null){
            handler.sendEmptyMessage(0);
        }

        AppLogger.debugWithTag("DEVLOG", "onPageFinished");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("mailto:")) {
            Intent i = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));
            activity.startActivity(i);
        } else {
            view.loadUrl(url);
            AppLogger.debugWithTag("DEVLOG", "shouldOverrideUrlLoading: " + url);
        }
        // Returning true tells WebView the URL was handled here, so WebView does not load it again
        // itself.
        return true;
    }
}
