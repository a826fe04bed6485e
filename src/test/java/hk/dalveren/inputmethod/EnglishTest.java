/*
 * Robolectric tests of English typing through Host. They cover dictionary suggestions and picks,
 * auto-correction with its settings and field type, undoing a correction, the punctuation quick
 * fix, shift, caps lock and auto-capitalization, learning a typed word, and deletion. Each test
 * builds a fresh Host with the input type and settings under test. It checks the field text, with
 * marked bracketing any composing text, and the candidate strip.
 */
package hk.dalveren.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnglishTest {
    /**
     * Auto-correction applies in multi-line text fields; the last case of the correction test
     * shows that a plain text field gets none.
     */
    private static final int MULTILINE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

    @Test
    public void suggestionsFromTheDictionaryArePicked() {
        Host host = new Host(InputType.TYPE_CLASS_TEXT);
        host.type("he");
        assertTrue(host.words().toString(), host.words().containsAll(java.util.List.of("hello", "help", "held")));
        host.pick("help");
        // A picked word is committed with a trailing space; marked shows no brackets, so nothing
        // is left composing.
        assertEquals("help ", host.marked());
    }

    @Test
    public void autoCorrectionTakesTheNeighbouringKeysWord() {
        Host host = new Host(MULTILINE);
        host.type("thw ");
        assertEquals("the ", host.text());
        host = new Host(MULTILINE, "auto_correction=false");
        host.type("thw ");
        assertEquals("thw ", host.text());
        host = new Host(MULTILINE, "show_suggestion=false");
        host.type("thw ");
        assertEquals("thw ", host.text());
        host = new Host(InputType.TYPE_CLASS_TEXT);
        host.type("thw ");
        assertEquals("no correction in a single-line field", "thw ", host.text());
    }

    @Test
    public void deleteRightAfterACorrectionUndoesIt() {
        Host host = new Host(MULTILINE);
        host.type("thw ");
        // A delete right after the corrected commit brings back the typed thw as composing text,
        // and the next space keeps it.
        host.type("{-5}");
        assertEquals("[thw]", host.marked());
        host.type(" ");
        assertEquals("thw ", host.text());
    }

    @Test
    public void punctuationQuickFix() {
        Host host = new Host(InputType.TYPE_CLASS_TEXT);
        // Two spaces after a word become a period and one space.
        host.type("hello  ");
        assertEquals("hello. ", host.text());
        host = new Host(InputType.TYPE_CLASS_TEXT);
        host.type("wor");
        host.pick("word");
        // After a picked word's trailing space, a typed period goes before the space; with the fix
        // off, it follows the space.
        host.type(".");
        assertEquals("word. ", host.text());

        host = new Host(InputType.TYPE_CLASS_TEXT, "punctuation_quick_fix=false");
        host.type("hello  ");
        assertEquals("hello  ", host.text());
        host = new Host(InputType.TYPE_CLASS_TEXT, "punctuation_quick_fix=false");
        host.type("wor");
        host.pick("word");
        host.type(".");
        assertEquals("word .", host.text());
    }

    @Test
    public void shiftCapsLockAndAutoCapitalization() {
        int sentences = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        Host host = new Host(sentences);
        host.type("hi. hi");
        assertEquals("Hi. Hi", host.text());
        host = new Host(sentences, "auto_capitalization=false");
        host.type("hi");
        assertEquals("hi", host.text());

        host = new Host(InputType.TYPE_CLASS_TEXT);
        // {-1} is shift. Traced: one tap gives Ab, a long press locks caps for AB, a second long
        // press unlocks for ab, two taps lock again for AB, and one more tap unlocks for ab.
        host.type("{-1}ab ");
        host.longPress(-1);
        host.type("ab ");
        host.longPress(-1);
        host.type("ab {-1}{-1}ab {-1}ab");
        assertEquals("Ab AB ab AB ab", host.text());
    }

    @Test
    public void aTypedWordPickedFromTheStripIsLearned() {
        Host host = new Host(InputType.TYPE_CLASS_TEXT);
        host.type("zorp");
        host.pick("zorp");
        // Picking the typed word itself saves it, as the toast shows, and it is then suggested for
        // the prefix zor.
        assertEquals("zorp : Saved", ShadowToast.getTextOfLatestToast());
        host.type("zor");
        assertTrue(host.words().toString(), host.words().contains("zorp"));
    }

    @Test
    public void deleteRemovesTheLastLetterThenTheCharacterBeforeTheCursor() {
        Host host = new Host(InputType.TYPE_CLASS_TEXT);
        // The first {-5} removes the last composing letter, leaving [a]. The second removes a, and
        // the third removes the space before the cursor.
        host.type("hi ab{-5}");
        assertEquals("hi [a]", host.marked());
        host.type("{-5}{-5}");
        assertEquals("hi", host.marked());
    }
}
