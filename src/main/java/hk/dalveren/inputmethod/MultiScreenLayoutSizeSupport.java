/*
 * Decides fullscreen editing from the screen-size class in the configuration: extra-large screens
 * never edit fullscreen, and every other size keeps the base class's answer.
 */
package hk.dalveren.inputmethod;

import android.content.Context;
import android.content.res.Configuration;

class MultiScreenLayoutSizeSupport extends VersionedLayoutSizeCheckSupport {
    static MultiScreenLayoutSizeSupport instance = new MultiScreenLayoutSizeSupport();

    MultiScreenLayoutSizeSupport() {
    }

    @Override
    public boolean onEvaluateFullscreenMode(Context c, boolean isFullscreenModeFromBaseClass) {
        Configuration config = c.getResources().getConfiguration();
        // Masks out the screen size bits. Extra large screens never use fullscreen editing.
        return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ? false : isFullscreenModeFromBaseClass;
    }
}
