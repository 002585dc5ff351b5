// Stand-in for the ad SDK's OnInitializationCompleteListener: the ad service is not to be had here.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
