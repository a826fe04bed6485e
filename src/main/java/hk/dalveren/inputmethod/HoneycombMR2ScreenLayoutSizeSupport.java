/*
 * Decides fullscreen editing by smallest screen width: at 600 dp or more it is never used, for
 * example on a 720 dp tablet, while narrower screens keep the base class's answer.
 */
package hk.dalveren.inputmethod;

import android.content.Context;
import android.content.res.Configuration;

class HoneycombMR2ScreenLayoutSizeSupport extends VersionedLayoutSizeCheckSupport {
    static HoneycombMR2ScreenLayoutSizeSupport instance = new HoneycombMR2ScreenLayoutSizeSupport();

    HoneycombMR2ScreenLayoutSizeSupport() {
    }

    @Override
    public boolean onEvaluateFullscreenMode(Context c, boolean isFullscreenModeFromBaseClass) {
        Configuration config = c.getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600 ? false : isFullscreenModeFromBaseClass;
    }
}
