/*
 * Multitouch helper for devices with pointer-aware MotionEvent methods: each call passes straight
 * through to the event, and multitouch support is reported from the package manager's
 * distinct-multitouch feature flag.
 */
package hk.dalveren.inputmethod;

import android.content.Context;
import android.view.MotionEvent;

class HasMultiTouchSupport extends VersionedMultiTouchSupport {
    /**
     * Shared instance; the class keeps no state, so one object serves every caller.
     */
    static HasMultiTouchSupport instance = new HasMultiTouchSupport();

    HasMultiTouchSupport() {
    }

    @Override
    public boolean hasMultitouch(Context c) {
        // True only when the device declares distinct multitouch, meaning each touch point is
        // tracked on its own.
        return c.getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch.distinct");
    }

    @Override
    public int getMotionEventPointerCount(MotionEvent me) {
        return me.getPointerCount();
    }

    @Override
    public int getActionMasked(MotionEvent me) {
        return me.getActionMasked();
    }

    @Override
    public int getActionIndex(MotionEvent me) {
        return me.getActionIndex();
    }

    @Override
    public int getPointerId(MotionEvent me, int index) {
        return me.getPointerId(index);
    }

    @Override
    public float getX(MotionEvent me, int id) {
        return me.getX(id);
    }

    @Override
    public float getY(MotionEvent me, int id) {
        return me.getY(id);
    }

    @Override
    public int findPointerIndex(MotionEvent me, int pointerId) {
        return me.findPointerIndex(pointerId);
    }
}
