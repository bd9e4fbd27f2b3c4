/*
 * Stand-in for Google Mobile Ads, which the registries here do not serve. An ad service is not
 * rebuilt: this holds only what SnoreRecorder calls, and initializing it does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Unlike Google's SDK, this starts nothing.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
