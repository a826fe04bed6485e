package hk.dalveren.inputmethod;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Fullscreen check that uses the screenLayout size class.
 */
class MultiScreenLayoutSizeSupport extends VersionedLayoutSizeCheckSupport {
    static MultiScreenLayoutSizeSupport instance = new MultiScreenLayoutSizeSupport();

    MultiScreenLayoutSizeSupport() {
    }

    @Override
    public boolean onEvaluateFullscreenMode(Context c, boolean isFullscreenModeFromBaseClass) {
        Configuration config = c.getResources().getConfiguration();
        // Masks out the screen size bits. Size class 4 (extra large) never uses fullscreen
        // editing.
        return (config.screenLayout & 15) == 4 ? false : isFullscreenModeFromBaseClass;
    }
}
