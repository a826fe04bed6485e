/*
 * With Pinyin input, picking a candidate should put the picked character followed by its code in
 * the chosen reverse-lookup table first among the words: Changjie radicals or English keys, or
 * strokes. With None, or for a character the table lacks, no code should show. Each case builds a
 * fresh Host from preference strings. The last case instead changes the preference on the settings
 * screen and then starts a new field.
 */
package hk.dalveren.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReverseLookupTest {
    /**
     * Puts the Pinyin method first and copies the caller's preferences after it, so with no
     * arguments the array holds only that one entry.
     */
    private static Host pinyin(String... prefs) {
        String[] all = new String[prefs.length + 1];
        all[0] = "chinese_input_method=PinYin";
        System.arraycopy(prefs, 0, all, 1, prefs.length);
        return ChangjieQuickTest.chinese(all);
    }

    @Test
    public void changjieCodeShowsAfterAPick() {
        Host host = pinyin("chinese_reverse_lookup=Changjie");
        host.type("ming");
        host.pick("明");
        assertEquals("明 日月", host.words().get(0));
        // The same pick with the English-key option shows the code as letters, AB, instead of
        // radicals.
        host = pinyin("chinese_reverse_lookup=Changjie", "use_english_key_for_changjie=true");
        host.type("ming");
        host.pick("明");
        assertEquals("明 AB", host.words().get(0));
    }

    @Test
    public void strokeCodeShowsAfterAPick() {
        Host host = pinyin("chinese_reverse_lookup=Stroke");
        host.type("ren");
        host.pick("人");
        assertEquals("人 丿丶", host.words().get(0));
    }

    @Test
    public void nothingShowsWithNoneOrForACharacterTheTableLacks() {
        Host host = pinyin("chinese_reverse_lookup=None");
        host.type("ming");
        host.pick("明");
        assertFalse(host.words().toString(), host.words().toString().contains("日月"));
        // 泥 is still committed, but no word made of 泥, a space and a code may follow.
        host = pinyin("chinese_reverse_lookup=Changjie");
        host.type("ni");
        host.pick("泥");
        assertEquals("泥", host.text());
        assertFalse(host.words().toString(), host.words().toString().contains("泥 "));
    }

    @Test
    public void settingChangedOnTheScreenTakesEffectAtTheNextField() {
        Host host = pinyin("chinese_reverse_lookup=None");
        ActivityController<DalveRenSettings> settings = Robolectric.buildActivity(DalveRenSettings.class).setup();
        ((ListPreference) settings.get().findPreference("chinese_reverse_lookup")).setValue("Changjie");
        // The activity is paused and a new field is started before typing, which is the point
        // where the test expects the changed value to apply.
        settings.pause();
        host.startInput(host.field);
        host.type("ming");
        host.pick("明");
        assertEquals("明 日月", host.words().get(0));
    }
}
