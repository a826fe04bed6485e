package hk.dalveren.inputmethod;

import android.view.inputmethod.InputConnection;

/**
 * Punctuation fixes after a committed word: two spaces become ". ", and a sentence separator
 * typed after the space that followed the word goes before that space.
 */
public class PunctuationQuickFix {
    private final DalveRen mDalveRen;
    private boolean mWordCommitted;

    public PunctuationQuickFix(DalveRen dalveRen) {
        mDalveRen = dalveRen;
    }

    public void setSpaceAfterPicked() {
        // Armed only while the quick-fix setting is on.
        mWordCommitted = Settings.isPunctuationQuickFix();
    }

    /**
     * Called after a space was typed.
     */
    public void doubleSpace() {
        InputConnection ic = mDalveRen.getCurrentInputConnection();
        if (!mWordCommitted || ic == null)
            return;
        CharSequence before = ic.getTextBeforeCursor(3, 0);
        // Example: "o  " becomes "o. ". Three characters are needed, and a letter or digit must
        // precede the spaces.
        if (before != null && before.length() == 3 && before.charAt(1) == ' '
                && before.charAt(2) == ' ' && Character.isLetterOrDigit(before.charAt(0))) {
            ic.beginBatchEdit();
            ic.deleteSurroundingText(2, 0);
            ic.commitText(". ", 1);
            ic.endBatchEdit();
            // Disarmed once applied, so a third space is left alone; without a match it stays
            // armed.
            mWordCommitted = false;
        }
    }

    /**
     * Called after a separator other than space was typed.
     */
    public void swapPunctuationAndSpace(int code) {
        InputConnection ic = mDalveRen.getCurrentInputConnection();
        if (!mWordCommitted || ic == null || !mDalveRen.isSentenceSeparator(code))
            return;
        CharSequence before = ic.getTextBeforeCursor(2, 0);
        // Example: "word ," becomes "word, ". Only a space followed by this separator qualifies.
        if (before != null && before.length() == 2 && before.charAt(0) == ' '
                && before.charAt(1) == code) {
            ic.beginBatchEdit();
            ic.deleteSurroundingText(2, 0);
            ic.commitText((char) code + " ", 1);
            ic.endBatchEdit();
        }
        // Disarmed whether or not it swapped: only the first separator after the word is moved.
        mWordCommitted = false;
    }

    public void clear() {
        mWordCommitted = false;
    }
}
