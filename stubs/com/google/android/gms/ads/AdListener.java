// Stand-in for AdMob's com.google.android.gms.ads.AdListener (pre-20 API).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
