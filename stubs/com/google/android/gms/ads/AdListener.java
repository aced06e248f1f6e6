// Stand-in for AdMob's ad listener: a() tells that the ad has loaded.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }
}
