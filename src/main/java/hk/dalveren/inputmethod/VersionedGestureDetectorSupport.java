package hk.dalveren.inputmethod;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;

/**
 * Picks the <code>GestureDetector</code> creation strategy matching the platform's multi-touch support.
 */
public abstract class VersionedGestureDetectorSupport {
    public static VersionedGestureDetectorSupport getInstance() {
        // SDK below FROYO gets the single-touch detector; newer levels use the multi-touch one.
        return (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)? SingleTouchGestureDetectorSupport.instance : MultiTouchGestureDetectorSupport.instance;
    }
    
    public abstract GestureDetector create(Context ctx, GestureDetector.OnGestureListener listener, Handler handler, boolean ignoreMultitouch);
}
