// Stand-in for the ad service, which is not rebuilt here: no ad is loaded and the ad area stays empty.
package com.belvotor.lagufatinshidqialubislengkap;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
