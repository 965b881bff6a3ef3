// Plain stand-in for the Google Mobile Ads SDK (not served; serves no ad): an ad's size in dp.
package com.google.android.gms.ads;

public class AdSize {
    public static final int FULL_WIDTH = -1;

    public AdSize(int width, int height) {
    }
}
