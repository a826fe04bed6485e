/*
 * Builds BitmapDrawables with the Resources passed in, so the bitmap's size is worked out for the
 * display density those resources describe.
 */
package hk.dalveren.inputmethod;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

class MultiDensityBitmapDrawableSupport extends VersionedBitmapDrawableSupport {
    static MultiDensityBitmapDrawableSupport instance = new MultiDensityBitmapDrawableSupport();

    MultiDensityBitmapDrawableSupport() {
    }

    @Override
    public BitmapDrawable create(Bitmap bitmap, Resources res) {
        return new BitmapDrawable(res, bitmap);
    }
}
