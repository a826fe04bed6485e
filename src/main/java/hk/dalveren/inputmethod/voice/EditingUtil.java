package hk.dalveren.inputmethod.voice;

import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

/**
 * Text edits for voice input.
 */
public class EditingUtil {
    /**
     * Puts the text after what the field holds, as composing text, with a space before it when a
     * word comes before the cursor.
     */
    public static void appendText(InputConnection ic, String text) {
        if (ic == null)
            return;
        // Any text still composing is committed first, so moving the cursor cannot drop it.
        ic.finishComposingText();
        ExtractedText extracted = ic.getExtractedText(new ExtractedTextRequest(), 0);
        if (extracted != null && extracted.text != null) {
            // The offset plus the extracted length is the end of everything the field holds. When
            // nothing can be extracted, the cursor stays where it is.
            int end = extracted.startOffset + extracted.text.length();
            ic.setSelection(end, end);
        }
        CharSequence before = ic.getTextBeforeCursor(1, 0);
        // The space goes in only after a letter or digit, so none is added at the start of the
        // field or after a space or punctuation.
        if (before != null && before.length() > 0 && Character.isLetterOrDigit(before.charAt(0))) {
            text = " " + text;
        }
        ic.setComposingText(text, 1);
    }
}
