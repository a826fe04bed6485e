package hk.dalveren.inputmethod;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

/**
 * Picks the <code>BitmapDrawable</code> creation strategy matching the platform's density support.
 */
public abstract class VersionedBitmapDrawableSupport {
    public static VersionedBitmapDrawableSupport getInstance() {
        // SDK below DONUT has no density support, so the single-density creator is used.
        return (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.DONUT)? SingleDensityBitmapDrawableSupport.instance : MultiDensityBitmapDrawableSupport.instance;
    }
    
    public abstract BitmapDrawable create(Bitmap b, Resources r);
}
