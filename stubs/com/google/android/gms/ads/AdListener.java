// Stand-in for Google Mobile Ads' listener (an ad service this build cannot use).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {}
    public void onAdClosed() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdImpression() {}
    public void onAdLeftApplication() {}
    public void onAdLoaded() {}
    public void onAdOpened() {}
}
