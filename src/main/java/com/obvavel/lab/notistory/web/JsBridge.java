/*
 * Exposes Activity actions to JavaScript running in a WebView. Its @JavascriptInterface methods
 * open a store page or an installed app, open a browser or an SMS composer, finish the activity or
 * show a toast. WebView calls these methods on its own background thread, not the UI thread, which
 * is why the toast is posted with runOnUiThread. All calls go through the one Activity given to
 * the constructor.
 */
package com.obvavel.lab.notistory.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.obvavel.lab.notistory.util.AppIconUtil;
import com.obvavel.lab.notistory.util.AppLogger;
import com.obvavel.lab.notistory.util.MessageUtil;
import com.obvavel.lab.notistory.util.NotificationHelper;

public class JsBridge {

	private Activity activity = null;
	
	/**
	 * The activity may be null; every method except goGoogleMarket then does nothing.
	 */
	public JsBridge(Activity activity){
		this.activity = activity;
	}
	
	// ------------------------------------------------------------------------------------
	@JavascriptInterface
	public void goGoogleMarket(String packageName){
        Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + packageName));
		this.activity.startActivity(intent);
	}

	// ------------------------------------------------------------------------------------
	@JavascriptInterface
	public void goMarket(String packageName) {
		AppLogger.debugWithTag("DEVLOG", "goMarket");
		// 설치 여부 확인
		if (this.activity != null) {
			try {
				//부를수 있는 ITEM이냐?
				Intent intent = this.activity.getPackageManager().getLaunchIntentForPackage(packageName);
				// getLaunchIntentForPackage returns null when the package has no launch intent,
				// and startActivity then throws NullPointerException. The catch handles this by
				// opening the market page for that package instead.
				this.activity.startActivity(intent);
			} catch (NullPointerException e) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=" + packageName));
				this.activity.startActivity(i);
			}
		}
	}

	@JavascriptInterface
	public void runBrowser(String url){
		AppLogger.debugWithTag("DEVLOG", "runBrowser: " + url);
		if(this.activity != null){
			Intent intent = AppIconUtil.prepareIntent(this.activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0);
			this.activity.startActivity(intent);
		}
	}

	/**
	 * 웹에서 외부 전화번호로 SMS 연결
	 */

	@JavascriptInterface
	public void sendSMS(String phone, String text) {
		AppLogger.debugWithTag("DEVLOG", "sendSMS");
		if(this.activity != null){
			this.activity.startActivity(NotificationHelper.createSmsIntent(activity.getApplicationContext(), phone, text));
		}
	}

	/**
	 * 웹에 의해 back 키 실행
	 */
	@JavascriptInterface
	public void setFinish() {
		AppLogger.debugWithTag("DEVLOG", "setFinish");
		if (this.activity != null) {
			this.activity.finish();
		}
	}

	@JavascriptInterface
	public void setMessage(final String message) {
		if (this.activity != null) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MessageUtil.showLongToast(activity.getApplicationContext(), message);
				}
			});
		}
	}
	
}
