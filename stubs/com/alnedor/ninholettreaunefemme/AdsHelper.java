/*
 * Stand-in for the ad service (stubs/): the real app shows banner ads through an ad network,
 * which is not rebuilt here. Loading shows no ad and leaves the ad layout empty.
 */
package com.alnedor.ninholettreaunefemme;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdsHelper {

    private AdsHelper() {
    }

    /** Would load a banner into the layout; the stand-in keeps it empty. */
    static void loadAds(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /** Would resume the ad network after the screen returns. */
    static void resume() {
    }
}
