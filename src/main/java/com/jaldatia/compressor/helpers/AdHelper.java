package com.jaldatia.compressor.helpers;

import android.app.Activity;

import com.google.android.gms.ads.AdView;

/** Loads the ad views at the splash. The stand-in ad service has no interstitial. */
public class AdHelper {
    private AdView bannerStart;

    public void loadAdViews(Activity activity) {
        // The banner moves from screen to screen, so it is bound to the application, not to the
        // activity that loads it.
        bannerStart = new AdView(activity.getApplicationContext());
    }

    public AdView getBannerStart() {
        return bannerStart;
    }

    public void displayInterstitial(Activity activity, Runnable onClosed) {
        onClosed.run();
    }
}
