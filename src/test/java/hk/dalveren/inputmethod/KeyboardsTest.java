/*
 * Robolectric tests of which keyboard the service shows and how its mode keys behave. Number, date
 * and phone fields open on keypads. Password, email and URI fields force English with a
 * field-specific key and no suggestions. The mode key {-2} stays on symbols until a space, and the
 * language key {-8} and Alt+Space switch languages. The enter key takes its label and action from
 * the editor options, and show_language_key decides whether the language key exists. Keys are
 * looked up by code among keys of nonzero width, so a zero-width key counts as absent.
 */
package hk.dalveren.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardsTest {
    /**
     * The key with code 'a' shows the root 日 on the Changjie layout and the letter a on English,
     * which is what showsChangjie checks.
     */
    private static final int CHANGJIE_A = 'a';

    private static boolean showsChangjie(Host host) {
        return "日".equals(host.key(CHANGJIE_A).label.toString());
    }

    @Test
    public void numberAndPhoneFieldsOpenOnTheirKeypads() {
        Host host = new Host(Host.inputType("number"));
        // Number fields open on symbols, which the @ key identifies.
        assertTrue(host.ime.isSymbol() && host.hasKey('@'));
        host = new Host(Host.inputType("datetime"));
        assertTrue(host.ime.isSymbol());
        host.type("12 3");
        assertEquals("12 3", host.text());
        // On a date field, space types a space and stays on symbols instead of returning to
        // letters.
        assertTrue("date fields stay on symbols", host.ime.isSymbol());
        host = new Host(Host.inputType("phone"));
        // Phone fields open on a dial pad that has digits but neither @ nor N.
        assertTrue(host.hasKey('5') && !host.hasKey('@') && !host.hasKey('N'));
        host.type("12");
        // Shift moves the phone pad to its symbols page, which has N, and a second shift moves it
        // back.
        host.type("{-1}");
        assertTrue("kbd_phone_symbols", host.hasKey('N'));
        host.type("{-1}");
        assertFalse(host.hasKey('N'));
        // Long-pressing 0 types +.
        host.longPress('0');
        assertEquals("12+", host.text());
    }

    @Test
    public void passwordEmailAndUriFieldsOpenOnEnglishWithoutSuggestions() {
        Host host = new Host(InputType.TYPE_CLASS_TEXT, "show_language_key=true");
        assertTrue(host.hasKey(',') && !host.hasKey('@'));
        host.type("{-8}");
        assertTrue(showsChangjie(host));
        int[] types = { Host.inputType("password"), Host.inputType("email"), Host.inputType("uri") };
        int[] special = { ',', '@', '/' };
        for (int i = 0; i < types.length; i++) {
            // The same service, left in Chinese, gets a cleared field and restarted input for each
            // type, so every case starts empty.
            host.field.setText("");
            host.field.setInputType(types[i]);
            host.startInput(host.field);
            assertEquals("q", host.key('q').label.toString());
            // The expected extra key is ',' for password, '@' for email and '/' for URI.
            assertTrue(host.hasKey(special[i]));
            host.type("he");
            // Plain he with no brackets and an empty strip shows that nothing is composed or
            // suggested.
            assertEquals("he", host.marked());
            assertTrue(host.words().isEmpty());
        }
    }

    @Test
    public void modeKeyShowsSymbolsUntilSpace() {
        Host host = new Host(InputType.TYPE_CLASS_TEXT);
        host.type("{-2}");
        assertTrue(host.ime.isSymbol());
        host.type("{-1}");
        assertTrue("kbd_symbols_shift", host.hasKey('~'));
        // Shift returns to the first symbols page. {-8} then moves to the Chinese symbols page
        // with the full-width comma 0xff0c, and a second {-8} moves back.
        host.type("{-1}{-8}");
        assertTrue("kbd_symbols_chi", host.hasKey(0xff0c));
        host.type("{-8}");
        assertTrue(host.hasKey('@'));
        // Space leaves symbols, and the next layout has q.
        host.type("1 ");
        assertEquals("1 ", host.text());
        assertFalse(host.ime.isSymbol());
        assertTrue(host.hasKey('q'));
        host.field.setText(" x");
        host.field.setSelection(0);
        // The cursor sits at the start of " x". Pressing the mode key mid-word must keep he
        // composing, so picking hello replaces it and leaves the cursor at 5, just before the
        // existing space.
        host.type("he{-2}");
        host.pick("hello");
        assertEquals("hello x", host.text());
        assertEquals("cursor right after the word", 5, host.field.getSelectionStart());
    }

    @Test
    public void languageKeyAndAltSpaceSwitchEnglishAndChinese() {
        Host host = new Host(InputType.TYPE_CLASS_TEXT, "show_language_key=true");
        host.type("he{-8}");
        assertEquals("he", host.marked());
        assertTrue(showsChangjie(host));
        host.type("{-8}");
        assertEquals("a", host.key('a').label.toString());
        // onKeyDown must consume Alt+Space and switch back to Chinese.
        KeyEvent altSpace = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 0,
                KeyEvent.META_ALT_ON);
        assertTrue(host.ime.onKeyDown(KeyEvent.KEYCODE_SPACE, altSpace));
        assertTrue(showsChangjie(host));
    }

    @Test
    public void editorActionLabelsAndSendsTheEnterKey() {
        int[] actions = { EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT,
                EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_SEND };
        String[] labels = { "Go", "Next", "Done", "Send" };
        Host host = new Host(InputType.TYPE_CLASS_TEXT);
        final List<Integer> sent = new ArrayList<Integer>();
        // Each editor action received is recorded, so index i matches the action sent by the i-th
        // enter press.
        host.field.setOnEditorActionListener((v, actionId, event) -> sent.add(actionId));
        for (int i = 0; i < actions.length; i++) {
            host.field.setImeOptions(actions[i]);
            host.startInput(host.field);
            assertEquals(labels[i], host.key('\n').label.toString());
            host.type("\n");
            assertEquals(actions[i], (int) sent.get(i));
        }
        host.field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        host.startInput(host.field);
        // Search shows an icon instead of a text label.
        assertTrue(host.key('\n').label == null && host.key('\n').icon != null);
    }

    @Test
    public void showLanguageKeySettingChoosesTheRow() {
        assertTrue(new Host(InputType.TYPE_CLASS_TEXT, "show_language_key=true").hasKey(-8));
        assertFalse(new Host(InputType.TYPE_CLASS_TEXT, "show_language_key=false").hasKey(-8));
    }
}
