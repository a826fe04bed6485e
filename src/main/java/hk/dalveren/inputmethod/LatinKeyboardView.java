package hk.dalveren.inputmethod;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.util.AttributeSet;

/**
 * The keyboard view DalveRen shows. A long press of shift locks the capitals; on the phone keypad
 * a long press of 0 gives '+'.
 */
public class LatinKeyboardView extends LatinKeyboardBaseView {
    private Keyboard mPhoneKeyboard;

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPhoneKeyboard(Keyboard phoneKeyboard) {
        mPhoneKeyboard = phoneKeyboard;
    }

    @Override
    protected boolean onLongPress(Key key) {
        // Returning true tells KeyboardView the long press is handled, so no popup opens.
        if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
            getActionListener().onKey(DalveRen.KEYCODE_CAPSLOCK, null, 0, 0);
            return true;
        }
        // Identity check: only the keyboard instance passed to setPhoneKeyboard qualifies.
        if (key.codes[0] == '0' && getKeyboard() == mPhoneKeyboard) {
            getActionListener().onKey('+', null, 0, 0);
            return true;
        }
        return super.onLongPress(key);
    }
}
