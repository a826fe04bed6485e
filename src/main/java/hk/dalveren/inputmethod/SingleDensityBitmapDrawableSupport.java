package hk.dalveren.inputmethod;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Creates a <code>BitmapDrawable</code> on platforms without density support, ignoring the given resources.
 */
class SingleDensityBitmapDrawableSupport extends VersionedBitmapDrawableSupport {
	/**
	 * Shared stateless instance returned by the version selector.
	 */
	static SingleDensityBitmapDrawableSupport instance = new SingleDensityBitmapDrawableSupport();
	
	@Override
	public BitmapDrawable create(Bitmap b, Resources r) {
		// The resources are ignored, so no density scaling is applied.
		return new BitmapDrawable(b);
	}
}
