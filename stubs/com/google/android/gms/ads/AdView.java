// Stand-in for the ad service's banner view: no ad SDK is served here, so this is a plain,
// empty view that shows no ad. It has only the member the app's ad helper calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }
}
