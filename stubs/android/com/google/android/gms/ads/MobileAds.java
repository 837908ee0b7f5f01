/*
 * Stand-in for the ads SDK's MobileAds entry point: plain, no network and no real ads.
 * initialize() only exists so the app's calls compile and run.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        // nothing to set up in the stand-in
    }
}
