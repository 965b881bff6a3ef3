// Plain stand-in for the Google Mobile Ads SDK (not served; serves no ad): the ad callbacks.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
