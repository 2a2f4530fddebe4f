package com.jaldatia.compressor.helpers;

import android.app.Activity;

import com.google.android.gms.ads.AdView;

/**
 * Loads the ad views once, at the splash, and shows an interstitial before an action. The ad
 * service here is a stand-in (stubs/) that serves no interstitial, so the action runs at once.
 */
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
