// Stand-in for the ad SDK's AdRequest: the ad service is not to be had here. No ad is ever shown.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
