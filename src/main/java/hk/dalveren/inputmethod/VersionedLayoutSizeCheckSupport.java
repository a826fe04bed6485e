package hk.dalveren.inputmethod;

import android.content.Context;
import android.os.Build;

/**
 * Picks the fullscreen check matching the platform's screen size support.
 */
public abstract class VersionedLayoutSizeCheckSupport {
    public static VersionedLayoutSizeCheckSupport getInstance() {
        int sdk = Integer.parseInt(Build.VERSION.SDK);
        // smallestScreenWidthDp came with 13, the screenLayout size class with 4.
        if (sdk >= 13)
            return HoneycombMR2ScreenLayoutSizeSupport.instance;
        return (sdk >= 4) ? MultiScreenLayoutSizeSupport.instance : SingleScreenLayoutSizeSupport.instance;
    }

    public abstract boolean onEvaluateFullscreenMode(Context c, boolean isFullscreenModeFromBaseClass);
}
