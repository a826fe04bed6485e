/*
 * Holds the input connection, editor info, package name and hint of the field that voice input
 * serves, fixed at construction. The fields are package-private, so VoiceInput reads mPackageName
 * directly.
 */
package hk.dalveren.inputmethod.voice;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * The field that voice input is for.
 */
public class FieldContext {
    final InputConnection mInputConnection;
    final EditorInfo mEditorInfo;
    final String mPackageName;
    final String mHint;

    public FieldContext(InputConnection inputConnection, EditorInfo editorInfo, String packageName,
            String hint) {
        mInputConnection = inputConnection;
        mEditorInfo = editorInfo;
        mPackageName = packageName;
        mHint = hint;
    }
}
