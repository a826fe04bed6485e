package hk.dalveren.inputmethod;

import android.content.Context;

/**
 * Fullscreen mode evaluation for platforms without screen layout size support; keeps the default decision.
 */
class SingleScreenLayoutSizeSupport extends VersionedLayoutSizeCheckSupport {
    /**
     * Shared stateless instance returned by the version selector.
     */
    static SingleScreenLayoutSizeSupport instance = new SingleScreenLayoutSizeSupport();
    
    @Override
    public boolean onEvaluateFullscreenMode(Context ctx, boolean defaultEvaluateFullscreenMode) {
        // Never overrides the framework's fullscreen decision.
        return defaultEvaluateFullscreenMode;
    }
}
