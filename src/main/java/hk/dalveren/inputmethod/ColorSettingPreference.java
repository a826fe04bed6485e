/*
 * Shows a hue seek bar in a dialog. Binding the dialog sets the bar to the hue of the persisted
 * colour. A positive close turns the bar's value into a fully saturated, full-value colour and
 * persists it if the change listener accepts it.
 */
package hk.dalveren.inputmethod;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Chooses the keyboard colour by its hue, stored as a colour int.
 */
public class ColorSettingPreference extends DialogPreference {
    /** Hue 0, which Settings turns into a filter that leaves the keys unchanged. */
    public static final int DEFAULT_COLOR = Color.RED;

    /**
     * Set only once the dialog view is bound, so it is null before the first opening.
     */
    private SeekBar mHue;

    public ColorSettingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.color_picker);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mHue = (SeekBar) view.findViewById(R.id.color_picker_view);
        float[] hsv = new float[3];
        Color.colorToHSV(getPersistedInt(DEFAULT_COLOR), hsv);
        // The hue comes in degrees from 0 up to 360 and is rounded to a whole step.
        mHue.setProgress(Math.round(hsv[0]));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && mHue != null) {
            // % 360 folds 360 back to 0, which is red; a progress of 120 gives green.
            int color = Color.HSVToColor(new float[] { mHue.getProgress() % 360, 1f, 1f });
            if (callChangeListener(color))
                persistInt(color);
        }
    }
}
