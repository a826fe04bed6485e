package hk.dalveren.inputmethod;

import android.content.Context;
import android.os.Build;

/**
 * Picks the fullscreen check matching the platform's screen size support.
 */
public abstract class VersionedLayoutSizeCheckSupport {
    public static VersionedLayoutSizeCheckSupport getInstance() {
        // Build.VERSION.SDK is the version as a string, readable on every level, unlike SDK_INT.
        int sdk = Integer.parseInt(Build.VERSION.SDK);
        // smallestScreenWidthDp came with HONEYCOMB_MR2, the screenLayout size class with DONUT.
        if (sdk >= Build.VERSION_CODES.HONEYCOMB_MR2)
            return HoneycombMR2ScreenLayoutSizeSupport.instance;
        // Below DONUT there is no size class, so a single screen size is assumed.
        return (sdk >= Build.VERSION_CODES.DONUT) ? MultiScreenLayoutSizeSupport.instance : SingleScreenLayoutSizeSupport.instance;
    }

    public abstract boolean onEvaluateFullscreenMode(Context c, boolean isFullscreenModeFromBaseClass);
}
