// Stand-in for the ad SDK's AdListener: the ad service is not to be had here. No ad is ever shown.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {}
    public void onAdOpened() {}
    public void onAdLoaded() {}
    public void onAdFailedToLoad(LoadAdError error) {}
    public void onAdLeftApplication() {}
}
