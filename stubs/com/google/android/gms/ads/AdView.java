/*
 * Stand-in for Google Mobile Ads' banner, which the registries here do not serve. It is a plain
 * view that a layout can hold; loading an ad shows none.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing; the real banner loads ads.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
