// Stand-in for the ad SDK's banner view: the ad service is not to be had here. It holds the
// banner's place in the layout and shows nothing; every request fails as with no ad to serve.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Fails at once and on the caller's thread, whereas the real SDK loads asynchronously and
        // reports later.
        if (listener != null) listener.onAdFailedToLoad(new LoadAdError("no ad: stand-in"));
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {}
}
