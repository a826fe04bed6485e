package hk.dalveren.inputmethod;

import android.view.inputmethod.InputConnection;

/**
 * Undoes the last committed word: a delete right after the commit takes the word and its
 * separator back and restores what was typed as composing text.
 */
public class ComitUndo {
    private final DalveRen mDalveRen;
    private final LatinWordComposer mWordComposer;
    private String mCommitted;
    private boolean mJustAccepted;
    private boolean mJustUndo;

    public ComitUndo(DalveRen dalveRen, LatinWordComposer wordComposer) {
        mDalveRen = dalveRen;
        mWordComposer = wordComposer;
    }

    public void commitTyped(String committed) {
        mCommitted = committed;
        mJustAccepted = true;
    }

    /**
     * Returns true when the delete was taken as an undo of the word just committed.
     */
    public boolean handleBackspace() {
        InputConnection ic = mDalveRen.getCurrentInputConnection();
        if (!mJustAccepted || mCommitted == null || ic == null)
            return false;
        final int length = mCommitted.length();
        // One character more than the word, to catch the separator typed after it.
        CharSequence before = ic.getTextBeforeCursor(length + 1, 0);
        if (before == null)
            return false;
        String text = before.toString();
        int cut;
        // Example: committed "cat". "cat " deletes 4 (word and separator); "xcat" deletes 3 (word
        // at the cursor).
        if (text.length() == length + 1 && text.startsWith(mCommitted)
                && mDalveRen.isWordSeparator(text.charAt(length))) {
            cut = length + 1;
        } else if (text.endsWith(mCommitted)) {
            cut = length;
        } else {
            return false;
        }
        // One batch, so the editor sees the delete and the restored composing text as one change.
        ic.beginBatchEdit();
        ic.deleteSurroundingText(cut, 0);
        mWordComposer.undo();
        ic.setComposingText(mWordComposer.getTypedWord(), 1);
        ic.endBatchEdit();
        // Only one undo per commit; a second delete is an ordinary delete.
        mJustAccepted = false;
        mJustUndo = true;
        return true;
    }

    public boolean isJustUndoCommit() {
        return mJustUndo;
    }

    public void clearJustAccepted() {
        mJustAccepted = false;
    }

    public void clearJustUndo() {
        mJustUndo = false;
    }

    public void reset() {
        mCommitted = null;
        mJustAccepted = false;
        mJustUndo = false;
    }
}
