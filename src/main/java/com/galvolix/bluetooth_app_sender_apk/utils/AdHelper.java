package com.galvolix.bluetooth_app_sender_apk.utils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdHelper {
    /** Loads a banner into the view; the listener hears whether one came. */
    public static void loadBannerAd(AdView adView, AdListener adListener) {
        adView.setAdListener(adListener);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
