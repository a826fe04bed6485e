/*
 * Hides the MotionEvent pointer calls behind one interface. getInstance returns
 * NoMultiTouchSupport below ECLAIR and HasMultiTouchSupport otherwise. Callers read pointers by
 * index within one event and match them across events by pointer id.
 */
package hk.dalveren.inputmethod;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

/**
 * Picks the multitouch access matching the platform's MotionEvent.
 */
public abstract class VersionedMultiTouchSupport {
    /**
     * Build.VERSION.SDK is a string, parsed on every call.
     */
    public static VersionedMultiTouchSupport getInstance() {
        // MotionEvent carries several pointers from ECLAIR on.
        return (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) ? NoMultiTouchSupport.instance : HasMultiTouchSupport.instance;
    }

    public abstract boolean hasMultitouch(Context c);

    public abstract int getMotionEventPointerCount(MotionEvent me);

    public abstract int getActionMasked(MotionEvent me);

    public abstract int getActionIndex(MotionEvent me);

    public abstract int getPointerId(MotionEvent me, int index);

    public abstract float getX(MotionEvent me, int index);

    public abstract float getY(MotionEvent me, int index);

    /**
     * Pointer ids stay fixed across a gesture while indices can shift, so an id must be mapped
     * back to an index in each new event.
     */
    public abstract int findPointerIndex(MotionEvent me, int pointerId);
}
