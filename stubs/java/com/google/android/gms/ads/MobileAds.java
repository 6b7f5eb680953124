// Stand-in for Google Mobile Ads: no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "No ad service here; " + appId + " serves no ads");
    }
}
