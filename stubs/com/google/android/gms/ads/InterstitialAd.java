// Stand-in for the ad SDK's InterstitialAd: the ad service is not to be had here. Nothing is ever
// shown; every request fails as with no ad to serve.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public String adUnitId;
    public AdListener listener;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Fails at once here, whereas the real SDK reports load results asynchronously.
        if (listener != null) listener.onAdFailedToLoad(new LoadAdError("no ad: stand-in"));
    }
}
