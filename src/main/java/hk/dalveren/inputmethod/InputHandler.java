/*
 * Contract each language handler fulfils for the host: it supplies its keyboard and language code,
 * reacts to key and shift events, keeps the shift key in step with the text, refreshes candidates,
 * and commits typed or selected text through an InputConnection.
 */
package hk.dalveren.inputmethod;

import android.inputmethodservice.Keyboard;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Per-language input behaviour that DalveRen forwards key, shift, candidate and commit events to.
 */
public interface InputHandler {
    void commitSelected(String text, InputConnection ic);

    void commitTyped(InputConnection ic);

    void finishInput();

    Keyboard getKeyboard();

    String getLanguage();

    boolean handleHardKey(int keyCode);

    void handleShift();

    boolean isComposing();

    void onDisplayCompletions(CompletionInfo[] completions);

    void onKey(int primaryCode, int[] keyCodes, boolean voiceInputHighlighted);

    void onStartInput(EditorInfo attribute, boolean restarting);

    void resetShift();

    void updateCandidates();

    void updateShiftKeyState();
}
