package hk.dalveren.inputmethod.zhuyin;

/**
 * The ZhuYin symbols: key codes 'A' to 'Z' and 'a' to 'o' of kbd_zhuyin give the 21 initials,
 * the medials ㄧㄨㄩ, the 13 finals and the tones ˊˇˋ˙ in that order. A symbol's dictionary
 * code is its place in that order counted from 1.
 */
public class ZhuyinTable {
    /**
     * Indices 0-20 are the initials, 21-23 the medials, 24-36 the finals and 37-40 the tones: 41
     * symbols for the 26 capitals plus 'a' to 'o'.
     */
    private static final String SYMBOLS = "ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙ" + "ㄧㄨㄩ"
            + "ㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦ" + "ˊˇˋ˙";
    private static final int INITIALS = 21;
    private static final int MEDIALS = 3;
    /** The first tone is typed as a space. */
    private static final String TONES = " ˊˇˋ˙";

    /**
     * The symbol of a key code, or the code itself when no symbol has that key.
     */
    public static int translate(int keyCode) {
        int index = -1;
        if ('A' <= keyCode && keyCode <= 'Z') {
            // 'A' gives index 0, which is ㄅ.
            index = keyCode - 'A';
        } else if ('a' <= keyCode && keyCode <= 'o') {
            // 'a' gives index 26, which is ㄜ, and 'o' gives index 40, which is ˙.
            index = keyCode - 'a' + 26;
        }
        return (index >= 0) ? SYMBOLS.charAt(index) : keyCode;
    }

    /**
     * The dictionary code of a symbol, 0 when it is none.
     */
    public static char translateR(char symbol) {
        // indexOf gives -1 for a non-symbol, so the result is 0. ㄅ gives 1 and ˙ gives 41.
        return (char) (SYMBOLS.indexOf(symbol) + 1);
    }

    public static boolean isTone(char c) {
        return TONES.indexOf(c) >= 0;
    }

    /**
     * Splits text into the symbols without the tone and the tone, " " when it has none; null when
     * the text is empty, holds no symbol, or has a tone before its end.
     */
    public static String[] stripTones(String text) {
        int length = text.length();
        if (length == 0)
            return null;
        char last = text.charAt(length - 1);
        String tone = " ";
        if (isTone(last)) {
            tone = String.valueOf(last);
            // Only the last character can be the tone. A text that is only a tone becomes empty
            // and gives null below.
            length--;
        }
        if (length == 0)
            return null;
        // A tone anywhere earlier rejects the text. Space counts as a tone here, so "ㄅ ㄚ" gives
        // null.
        for (int i = 0; i < length; i++) {
            if (isTone(text.charAt(i)))
                return null;
        }
        return new String[] { text.substring(0, length), tone };
    }

    /**
     * The place of an initial counted from 1, 0 when the symbol is not one.
     */
    public static int getInitials(char c) {
        int index = SYMBOLS.indexOf(c);
        // Only indices 0-20 count, giving 1 to 21.
        return (index >= 0 && index < INITIALS) ? index + 1 : 0;
    }

    /**
     * The place of a medial or final counted from 1, 0 when the symbol is not one.
     */
    public static int getFinals(String symbol) {
        // The index is counted from ㄧ, so ㄧ gives 1 and ㄦ gives 16. Tones fall at 16-19 and give
        // 0, and so does any string longer than one character.
        int index = (symbol.length() == 1) ? SYMBOLS.indexOf(symbol.charAt(0)) - INITIALS : -1;
        return (index >= 0 && index < MEDIALS + 13) ? index + 1 : 0;
    }

    public static boolean isYiWuYuFinals(char c) {
        // This is true only for ㄧ, ㄨ and ㄩ.
        int index = SYMBOLS.indexOf(c) - INITIALS;
        return index >= 0 && index < MEDIALS;
    }
}
