package hk.dalveren.inputmethod;

import android.inputmethodservice.Keyboard;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Per-language input behaviour that DalveRen forwards key, shift, candidate and commit events to.
 */
public interface InputHandler {
    void commitSelected(String str, InputConnection ic);

    void commitTyped(InputConnection ic);

    void finishInput();

    Keyboard getKeyboard();

    String getLanguage();

    /**
     * Returns true if the hard key was consumed.
     */
    boolean handleHardKey(int i);

    void handleShift();

    boolean isComposing();

    void onDisplayCompletions(CompletionInfo[] completionInfoArr);

    void onKey(int i, int[] iArr, boolean z);

    void onStartInput(EditorInfo editorInfo, boolean z);

    void resetShift();

    void updateCandidates();

    void updateShiftKeyState();
}
