package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads request: carries nothing, since no ad is served here. */
public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
