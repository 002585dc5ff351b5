// Stand-in for the ad SDK's LoadAdError: the ad service is not to be had here. No ad is ever shown.
package com.google.android.gms.ads;

public class LoadAdError {
    public final String message;

    public LoadAdError(String message) {
        this.message = message;
    }
}
