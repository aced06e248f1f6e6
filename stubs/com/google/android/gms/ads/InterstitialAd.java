// Stand-in for AdMob's interstitial: loading tells its listener at once that it has loaded,
// and a() (show) fetches and shows no ad, only logging the show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // Calls the listener at once; AdMob loads asynchronously.
        adListener.a();
    }

    public void a() {
        Log.d("ads", "Interstitial shown");
    }
}
