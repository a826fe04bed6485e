/*
 * Wraps the platform KeyboardView. setOnKeyboardActionListener installs an adapter that forwards
 * each platform callback to this view's own listener interface. Forwarded key events carry 0, 0 as
 * coordinates because the platform's onKey gives none. onDraw lets the platform draw the keys into
 * an offscreen layer whose paint holds the colour filter from Settings, so every key is tinted
 * when the layer is composited.
 */
package hk.dalveren.inputmethod;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * Keyboard view over the platform's KeyboardView, which draws the keys and turns touches and
 * swipes into listener calls; this view hands them on to its own listener and draws the keys
 * tinted by the colour setting.
 */
public class LatinKeyboardBaseView extends KeyboardView {

    /**
     * Like the platform listener, but onKey also takes x and y, and there is an onCancel.
     */
    public interface OnKeyboardActionListener {
        void onPress(int primaryCode);

        void onRelease(int primaryCode);

        void onKey(int primaryCode, int[] keyCodes, int x, int y);

        void onText(CharSequence text);

        void onCancel();

        void swipeLeft();

        void swipeRight();

        void swipeDown();

        void swipeUp();
    }

    /**
     * The adapter reads this field at each callback, so it must be set before keys arrive.
     */
    private OnKeyboardActionListener mListener;
    private final Paint mTintPaint = new Paint();

    public LatinKeyboardBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        mListener = listener;
        // The platform listener has no cancel callback, so onCancel is never forwarded from here.
        super.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            public void onPress(int primaryCode) {
                mListener.onPress(primaryCode);
            }

            public void onRelease(int primaryCode) {
                mListener.onRelease(primaryCode);
            }

            public void onKey(int primaryCode, int[] keyCodes) {
                // The coordinates are always 0 on this path.
                mListener.onKey(primaryCode, keyCodes, 0, 0);
            }

            public void onText(CharSequence text) {
                mListener.onText(text);
            }

            public void swipeLeft() {
                mListener.swipeLeft();
            }

            public void swipeRight() {
                mListener.swipeRight();
            }

            public void swipeDown() {
                mListener.swipeDown();
            }

            public void swipeUp() {
                mListener.swipeUp();
            }
        });
    }

    protected OnKeyboardActionListener getActionListener() {
        return mListener;
    }

    public boolean hasDistinctMultitouch() {
        return VersionedMultiTouchSupport.getInstance().hasMultitouch(getContext());
    }

    @Override
    public void onDraw(Canvas canvas) {
        mTintPaint.setColorFilter(Settings.getColorFilter());
        // Null bounds make the layer cover the whole canvas. The filter is read again on every
        // draw, so a colour change shows at the next redraw.
        int saved = canvas.saveLayer(null, mTintPaint);
        super.onDraw(canvas);
        // Restoring composites the layer through mTintPaint, which applies the tint.
        canvas.restoreToCount(saved);
    }
}
