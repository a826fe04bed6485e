/*
 * Drives the Stroke, Zhuyin and Pinyin methods through a Host and checks the marked composing text
 * (shown in brackets), the candidate words and the committed text after a space or a pick.
 */
package hk.dalveren.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StrokeZhuyinPinyinTest {
    @Test
    public void strokesWithWildcard() {
        Host host = ChangjieQuickTest.chinese("chinese_input_method=Stroke");
        host.type("cd");
        assertEquals("[丿丶]", host.marked());
        assertEquals("人", host.words().get(0));
        // Two deletes clear cd, then acd gives 大 first.
        host.type("{-5}{-5}acd");
        assertEquals("大", host.words().get(0));
        // After three deletes, f enters the wildcard ＊, so ＊丶 still lists 人, and the space below
        // commits 人.
        host.type("{-5}{-5}{-5}fd");
        assertEquals("[＊丶]", host.marked());
        assertTrue(host.words().contains("人"));
        host.type(" ");
        assertEquals("人", host.text());
    }

    @Test
    public void zhuyinPlacesSymbolsAndTones() {
        Host host = ChangjieQuickTest.chinese("chinese_input_method=ZhuYin");
        host.type("GVm");
        assertEquals("[ㄋㄧˇ]", host.marked());
        assertEquals("你", host.words().get(0));
        host.type("l");
        assertEquals("second tone replaces the first", "[ㄋㄧˊ]", host.marked());
        host.type("{-5}");
        assertEquals("[ㄋㄧ]", host.marked());
        // The symbols come in the order ㄧ then ㄋ, yet they are still shown initial first.
        host.type("{-5}{-5}VG");
        assertEquals("initial first", "[ㄋㄧ]", host.marked());
        host.type("m ");
        assertEquals("你", host.text());
        host.type("Gem");
        // When no reading matches, the typed reading is the only word.
        assertEquals("no reading starts with ㄋㄠ", List.of("ㄋㄠˇ"), host.words());
    }

    @Test
    public void pinyinSplitsSyllablesIntoWords() {
        Host host = ChangjieQuickTest.chinese("chinese_input_method=PinYin");
        host.type("nihao");
        // nihao gives the two-character word first, then single characters for the first syllable
        // alone.
        assertEquals(List.of("你好", "你", "泥"), host.words());
        host.type(" zhongguo");
        assertEquals("中國", host.words().get(0));
        host.pick("中國");
        host.type("ni");
        assertTrue(host.words().containsAll(List.of("你", "泥")));
        host.pick("泥");
        assertEquals("你好中國泥", host.text());
    }
}
