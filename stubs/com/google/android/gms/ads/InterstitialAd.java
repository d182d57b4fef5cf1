// Stand-in for the ad service's interstitial ad, which is not rebuilt here: it loads and shows no
// ad, it only logs that the app asked to show one.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void show() {
        Log.i("InterstitialAd", "stand-in: no ad shown");
    }
}
