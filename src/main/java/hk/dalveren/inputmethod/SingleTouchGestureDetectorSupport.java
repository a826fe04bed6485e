package hk.dalveren.inputmethod;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;

/**
 * Creates a <code>GestureDetector</code> on platforms without multi-touch support; the multi-touch flag is ignored.
 *
 * @see MultiTouchGestureDetectorSupport
 */
class SingleTouchGestureDetectorSupport extends VersionedGestureDetectorSupport {
	/**
	 * Shared stateless instance returned by the version selector.
	 */
	static SingleTouchGestureDetectorSupport instance = new SingleTouchGestureDetectorSupport();
	
	@Override
	public GestureDetector create(Context ctx, GestureDetector.OnGestureListener listener, Handler handler, boolean ignoreMultitouch) {
		// The handler and ignoreMultitouch arguments are both dropped here.
		return new GestureDetector(ctx, listener, null);
	}
}
