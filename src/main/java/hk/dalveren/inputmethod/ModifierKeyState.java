/*
 * Each instance goes from releasing to pressing on onPress, and to momentary if another key comes
 * down while it is held. onRelease returns it to releasing. The two static instances are shared
 * trackers for the shift and symbol keys.
 */
package hk.dalveren.inputmethod;

/**
 * Tracks a modifier key: released, pressed, or pressed while another key was pressed (momentary).
 */
public class ModifierKeyState {
    public static final ModifierKeyState sShiftKeyState = new ModifierKeyState();
    public static final ModifierKeyState sSymbolKeyState = new ModifierKeyState();

    private static final int RELEASING = 0;
    private static final int PRESSING = 1;
    private static final int MOMENTARY = 2;

    private int mState = RELEASING;

    public void onPress() {
        mState = PRESSING;
    }

    public void onRelease() {
        mState = RELEASING;
    }

    public void onOtherKeyPressed() {
        // Only a held key becomes momentary; a released one stays released, and momentary lasts
        // until onRelease.
        if (mState == PRESSING)
            mState = MOMENTARY;
    }

    public boolean isMomentary() {
        return mState == MOMENTARY;
    }
}
