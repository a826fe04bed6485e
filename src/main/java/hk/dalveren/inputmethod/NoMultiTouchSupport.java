/*
 * Fallback for devices without multitouch: it reports no multitouch and a single pointer, gives 0
 * for every pointer index and id, returns the raw action, and reads the primary coordinates
 * whatever index is passed.
 */
package hk.dalveren.inputmethod;

import android.content.Context;
import android.view.MotionEvent;

class NoMultiTouchSupport extends VersionedMultiTouchSupport {
    static NoMultiTouchSupport instance = new NoMultiTouchSupport();

    NoMultiTouchSupport() {
    }

    @Override
    public boolean hasMultitouch(Context c) {
        return false;
    }

    @Override
    public int getMotionEventPointerCount(MotionEvent me) {
        return 1;
    }

    @Override
    public int getActionMasked(MotionEvent me) {
        // Returns the action without masking, since a single pointer carries no pointer index bits
        // to strip.
        return me.getAction();
    }

    @Override
    public int getActionIndex(MotionEvent me) {
        return 0;
    }

    @Override
    public int getPointerId(MotionEvent me, int index) {
        return 0;
    }

    @Override
    public float getX(MotionEvent me, int index) {
        return me.getX();
    }

    @Override
    public float getY(MotionEvent me, int index) {
        return me.getY();
    }

    @Override
    public int findPointerIndex(MotionEvent me, int pointerId) {
        return 0;
    }
}
