/*
 * Stand-in for the ads SDK's banner view: plain, no network and no real ads. An empty FrameLayout
 * that layout XML can hold; loadAd() does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // the stand-in shows no ad
    }
}
