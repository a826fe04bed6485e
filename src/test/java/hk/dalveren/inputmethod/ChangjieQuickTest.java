/*
 * Robolectric tests of Chinese Changjie and Quick input through Host. Each test builds a fresh
 * service on a text field, switches to Chinese and types root keys. It then checks the composing
 * text, the candidate strip and the committed text. Settings reach chinese as key=value strings,
 * covering English key labels, auto-correction, extended characters, Quick mode, related words and
 * learned frequency order.
 */
package hk.dalveren.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChangjieQuickTest {
    /** DalveRen on a text field with Chinese current. */
    static Host chinese(String... prefs) {
        // show_language_key=true comes first so the keyboard has the language key that chinese
        // presses. Host writes prefs in order, so a caller's later value for the same key would
        // replace it.
        String[] all = new String[prefs.length + 1];
        all[0] = "show_language_key=true";
        System.arraycopy(prefs, 0, all, 1, prefs.length);
        Host host = new Host(InputType.TYPE_CLASS_TEXT, all);
        // {-8} presses the language key, switching from English to Chinese.
        host.type("{-8}");
        return host;
    }

    @Test
    public void changjieRootsComposeAndCommit() {
        Host host = chinese();
        host.type("ab");
        // Composing text shows the roots as symbols in brackets: 'a' as 日 and 'b' as 月.
        assertEquals("[日月]", host.marked());
        assertEquals("明", host.words().get(0));
        host.type(" ");
        assertEquals("明", host.text());
        host.type("a");
        assertEquals("exact match first", "日", host.words().get(0));
        host.pick("是");
        assertEquals("明是", host.text());
    }

    @Test
    public void rootsThatNoCodeStartsWithFindNothing() {
        Host host = chinese();
        host.type("xa");
        assertFalse(host.words().toString(), host.words().contains("昌"));
    }

    @Test
    public void englishKeysShowLetters() {
        Host host = chinese("use_english_key_for_changjie=true");
        assertEquals("A", host.key('a').label.toString());
        host.type("ab");
        assertEquals("[AB]", host.marked());
        assertEquals("明", host.words().get(0));
    }

    @Test
    public void autoCorrectionTakesNeighbouringRoots() {
        Host host = chinese("changjie_auto_correction=true");
        host.type("an");
        assertTrue(host.words().toString(), host.words().contains("明"));
        // {-5} is delete; pressing it twice clears both roots before the new code is typed.
        host.type("{-5}{-5}am");
        assertEquals("exact root first", "旦", host.words().get(0));
        host = chinese();
        host.type("an");
        assertFalse(host.words().contains("明"));
    }

    @Test
    public void extendedCharactersFollowTheSetting() {
        Host host = chinese("show_extended_chars=false");
        host.type("aa");
        assertTrue(host.words().contains("昌") && !host.words().contains("昍"));
        host = chinese("show_extended_chars=true");
        host.type("aa");
        assertTrue(host.words().contains("昍"));
    }

    @Test
    public void quickTakesFirstAndLastRoot() {
        Host host = chinese("chinese_input_method=Quick");
        host.type("ab");
        assertEquals("明", host.words().get(0));
        // The space commits 明, and then z on Quick offers the punctuation candidates ， and 。.
        host.type(" z");
        assertTrue(host.words().containsAll(List.of("，", "。")));
    }

    @Test
    public void relatedWordsFollowACommit() {
        Host host = chinese();
        // l then space commits 中. After that the strip holds words that follow 中 instead of root
        // matches.
        host.type("l ");
        assertEquals("中", host.text());
        assertTrue(host.words().containsAll(List.of("國", "文")));
        host = chinese("show_related_words=false");
        host.type("l ");
        assertTrue(host.words().isEmpty());
    }

    @Test
    public void picksAreLearnedAndKept() {
        Host host = chinese();
        host.type("l ");
        assertEquals("國", host.words().get(0));
        host.pick("文");
        host.type("l ");
        // Picking 文 after 中 lifts that pair above 國 the next time 中 is committed.
        assertEquals("the pair just used comes first", "文", host.words().get(0));

        for (int i = 0; i < 3; i++) {
            host.type("aa");
            host.pick("昍");
        }
        host.type("aa");
        assertEquals("昍", host.words().get(0));
        // Input restarts on the same field before the next Host is built. The 昍 picks then carry
        // into a new service, where user_freq_ordering=false ignores them and true brings them
        // back.
        host.startInput(host.field);
        host = chinese("user_freq_ordering=false");
        host.type("aa");
        assertEquals("昌", host.words().get(0));
        host = chinese("user_freq_ordering=true");
        host.type("aa");
        assertEquals("saved and read again", "昍", host.words().get(0));
    }

    @Test
    public void hardKeysComposeAndDeleteRemovesRoots() {
        Host host = chinese();
        // Hardware key events go straight to onKeyDown, so idle runs the main looper to let posted
        // updates land before the check.
        host.ime.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        host.ime.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        host.idle();
        assertEquals("[日月]", host.marked());
        host.type("{-5}");
        assertEquals("[日]", host.marked());
        // Space commits 日, and with nothing composing, delete removes it from the field.
        host.type(" {-5}");
        assertEquals("", host.text());
        host.type("ab ab ");
        // After 明明 is committed, the hardware delete removes one character.
        host.ime.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        host.idle();
        assertEquals("明", host.text());
    }
}
