package hk.dalveren.inputmethod;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

import java.util.List;

/**
 * A keyboard from an xml layout. Rows marked mode_has_langauge_key or mode_no_langauge_key are
 * chosen by the show-language-key setting, key heights follow the zoom setting of the current
 * orientation, and the qwerty modes URL and email turn the comma key into '/' and '@'.
 */
public class LatinKeyboard extends Keyboard {
    /**
     * Enter sends the newline character as its key code.
     */
    private static final int KEYCODE_ENTER = '\n';

    private Key mShiftKey;
    private Key mEnterKey;
    private Key mSpaceKey;
    private Key mVoiceKey;
    /**
     * Stays -1 when the layout has no space key; onAutoCompletionStateChanged returns it.
     */
    private int mSpaceKeyIndex = -1;
    private CharSequence mEnterLabel;
    private Drawable mEnterIcon;
    private int mVoiceWidth;
    private int mSpaceX;
    private int mSpaceWidth;
    private boolean mShiftLocked;

    public LatinKeyboard(Context context, int xmlLayoutResId, boolean isAlphaKeyboard) {
        this(context, xmlLayoutResId, isAlphaKeyboard, 0);
    }

    public LatinKeyboard(Context context, int xmlLayoutResId, boolean isAlphaKeyboard, int mode) {
        super(context, xmlLayoutResId, mode);
        List<Key> keys = getKeys();
        for (int i = 0; i < keys.size(); i++) {
            Key key = keys.get(i);
            // Only the first code of a key decides its role.
            int code = key.codes[0];
            if (code == KEYCODE_SHIFT) {
                mShiftKey = key;
            } else if (code == KEYCODE_ENTER) {
                mEnterKey = key;
                // Kept so setImeOptions can restore the layout's own label and icon before
                // applying a field's action.
                mEnterLabel = key.label;
                mEnterIcon = key.icon;
            } else if (code == ' ') {
                mSpaceKey = key;
                mSpaceKeyIndex = i;
                mSpaceX = key.x;
                // The layout's x and width, so setVoiceMode works from them and repeated calls do
                // not add up.
                mSpaceWidth = key.width;
            } else if (code == DalveRen.KEYCODE_VOICE) {
                mVoiceKey = key;
                // Kept because hiding the voice key sets its width to 0.
                mVoiceWidth = key.width;
            } else if (code == ',' && mode == KeyboardModeResolver.MODE_URL) {
                // Both code and label change, so the key also sends what it shows.
                setCharacter(key, '/');
            } else if (code == ',' && mode == KeyboardModeResolver.MODE_EMAIL) {
                setCharacter(key, '@');
            }
        }
    }

    private static void setCharacter(Key key, char c) {
        key.codes = new int[] { c };
        key.label = String.valueOf(c);
    }

    @Override
    protected Row createRowFromXml(Resources res, XmlResourceParser parser) {
        Row row = super.createRowFromXml(res, parser);
        // A language-key row that the setting does not choose gets a mode no keyboard has, so
        // Keyboard skips it; the chosen one counts as a row for every mode.
        if (row.mode == R.id.mode_has_langauge_key) {
            row.mode = Settings.isShowLanguageKey() ? 0 : -1;
        } else if (row.mode == R.id.mode_no_langauge_key) {
            row.mode = Settings.isShowLanguageKey() ? -1 : 0;
        }
        boolean landscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        float zoom = landscape ? Settings.getZoomFactorKeysInLandscape()
                : Settings.getZoomFactorKeysInPortrait();
        // Zoom 0 or less keeps the layout's height; example: 50 px at 1.2 gives 60 px.
        if (zoom > 0)
            row.defaultHeight = Math.round(row.defaultHeight * zoom);
        return row;
    }

    public void enableShiftLock() {
        if (mShiftKey != null)
            mShiftKey.sticky = true;
    }

    public void setShiftLocked(boolean shiftLocked) {
        mShiftLocked = shiftLocked;
        if (mShiftKey != null)
            mShiftKey.on = shiftLocked;
    }

    @Override
    public boolean setShifted(boolean shiftState) {
        boolean changed = super.setShifted(shiftState);
        // A locked shift key stays lit whatever the shifted state.
        if (mShiftLocked && mShiftKey != null)
            mShiftKey.on = true;
        return changed;
    }

    /**
     * The enter key's label follows the field's action: Go, Next, Done, Send, or the search icon.
     */
    public void setImeOptions(Resources res, EditorInfo attribute) {
        if (mEnterKey == null)
            return;
        // Restored first, so a label from the previous field does not linger.
        mEnterKey.label = mEnterLabel;
        mEnterKey.icon = mEnterIcon;
        int label = 0;
        // With IME_FLAG_NO_ENTER_ACTION in the mask, a field carrying that flag matches no case
        // and keeps the layout's label.
        switch (attribute.imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
        case EditorInfo.IME_ACTION_GO:
            label = R.string.label_go_key;
            break;
        case EditorInfo.IME_ACTION_NEXT:
            label = R.string.label_next_key;
            break;
        case EditorInfo.IME_ACTION_DONE:
            label = R.string.label_done_key;
            break;
        case EditorInfo.IME_ACTION_SEND:
            label = R.string.label_send_key;
            break;
        case EditorInfo.IME_ACTION_SEARCH:
            mEnterKey.label = null;
            mEnterKey.icon = res.getDrawable(R.drawable.sym_keyboard_search, null);
            break;
        }
        if (label != 0)
            mEnterKey.label = res.getText(label);
    }

    /**
     * Tints the key icons black on a light keyboard or white on a dark one; while auto-completion
     * is on, the space key is drawn lit.
     */
    public void setColorOfSymbolIcons(boolean isAutoCompletion, boolean isBlack) {
        for (Key key : getKeys()) {
            if (key.icon != null) {
                // Mutated so the tint does not reach other keys or keyboards sharing the same
                // drawable state.
                key.icon = key.icon.mutate();
                key.icon.setColorFilter(isBlack ? Color.BLACK : Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }
        onAutoCompletionStateChanged(isAutoCompletion);
    }

    /**
     * The voice key shows when the voice mode has one and puts it on this keyboard; when hidden,
     * the space key takes its room.
     */
    public void setVoiceMode(boolean hasVoiceKey, boolean onThisKeyboard) {
        if (mVoiceKey == null)
            return;
        boolean show = hasVoiceKey && onThisKeyboard;
        mVoiceKey.width = show ? mVoiceWidth : 0;
        if (mSpaceKey != null) {
            // Hidden, the voice key's width and gap go to space. Example: voice 40 wide, gap 5,
            // left of space at x 100, width 200: space moves to x 55, width 245.
            int room = show ? 0 : mVoiceWidth + mVoiceKey.gap;
            mSpaceKey.width = mSpaceWidth + room;
            // Space grows leftward when the voice key is on its left, rightward otherwise.
            mSpaceKey.x = (mVoiceKey.x < mSpaceX) ? mSpaceX - room : mSpaceX;
        }
    }

    public void keyReleased() {
        for (Key key : getKeys()) {
            key.pressed = false;
        }
    }

    /**
     * Returns the index of the space key, which is drawn lit while auto-completion is on.
     */
    public int onAutoCompletionStateChanged(boolean isAutoCompletion) {
        if (mSpaceKey != null)
            mSpaceKey.on = isAutoCompletion;
        return mSpaceKeyIndex;
    }
}
