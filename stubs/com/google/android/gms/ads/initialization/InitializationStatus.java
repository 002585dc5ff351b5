// Stand-in for the ad SDK's InitializationStatus: the ad service is not to be had here.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
