/*
 * Builds GestureDetectors with the constructor that takes a Handler and an ignoreMultitouch flag,
 * so callers can have gestures skip multitouch events.
 */
package hk.dalveren.inputmethod;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;

class MultiTouchGestureDetectorSupport extends VersionedGestureDetectorSupport {
    static MultiTouchGestureDetectorSupport instance = new MultiTouchGestureDetectorSupport();

    MultiTouchGestureDetectorSupport() {
    }

    @Override
    public GestureDetector create(Context context, GestureDetector.OnGestureListener listener, Handler handler, boolean ignoreMultitouch) {
        return new GestureDetector(context, listener, handler, ignoreMultitouch);
    }
}
