/*
 * Builds a ZhuYin syllable one key at a time and looks up candidate words for it. doCompose places
 * each key, after translation through ZhuyinTable, into one of four slots: initial, medial, final
 * or tone. decompose splits the current text back into those slots so that a new final can replace
 * the old one while the initial and tone are kept. After each add, the code copies the
 * reverse-translated symbols into the inherited typed-char buffer and rebuilds the candidate list
 * from the dictionary.
 */
package hk.dalveren.inputmethod.zhuyin;

import hk.dalveren.inputmethod.ChineseWordComposer;
import hk.dalveren.inputmethod.dictionary.ChineseCharDictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZhuyinComposer extends ChineseWordComposer {
    private static final String LOG_TAG = "ZhuyinComposer";

    /**
     * Holds the ZhuYin symbols in slot order, initial first and tone last; size, getTypedWord and
     * the dictionary lookup all read it.
     */
    protected StringBuilder mComposingText = new StringBuilder();

    public ZhuyinComposer(int pageSize, ChineseCharDictionary dictionary,
            int inputType, char[] displayCodeTranslate) {
        super(pageSize, dictionary, inputType, displayCodeTranslate, false);
    }

    @Override
    public int size() {
        return mComposingText.length();
    }

    @Override
    public void add(int primaryCode, int[] keyCodes) {
        // The result of doCompose is ignored, so a key that cannot be placed leaves the text
        // unchanged but the candidates are still refreshed.
        final int translated = ZhuyinTable.translate(primaryCode);
        doCompose(translated);

        // The whole prefix is rewritten, not just the last slot, because doCompose can insert at
        // the front or rebuild the text in a new order.
        for (int i = 0; i < mComposingText.length(); i++) {
            mTypedChars[i] = ZhuyinTable.translateR(mComposingText.charAt(i));
        }
        getPreferredWordsFromDictioanry();
    }

    /**
     * When the dictionary returns words, a one-symbol syllable is offered first as itself,
     * followed by the words. Otherwise the only candidate is the composing text itself.
     */
    private void getPreferredWordsFromDictioanry() {
        List<String> words = mCharDictionary.getWords(mTypedChars, mComposingText.length());

        if (words != null && !words.isEmpty()) {
            mPreferredWords = new ArrayList<String>(words.size() + 1);
            if (mComposingText.length() == 1) {
                mPreferredWords.add(mComposingText.toString());
            }
            mPreferredWords.addAll(words);

        } else {
            mPreferredWords = Collections.singletonList(mComposingText.toString());
        }
    }

    /**
     * Applies a translated ZhuYin key to the composing text, placing initials, medials,
     * finals and tones according to the ZhuYin input rules.
     *
     * @param translated the translated key code
     * @return false if the key could not be composed
     */
    public boolean doCompose(int translated) {
        char ch = (char) translated;
        // A tone needs existing text and a successful stripTones split; tmp[1] holds the current
        // tone, where a space means there is none.
        if (ZhuyinTable.isTone(ch)) {
            if (mComposingText.length() <= 0)
                return false;

            String txt = mComposingText.toString();
            String tmp[] = ZhuyinTable.stripTones(txt);
            if (tmp == null)
                return false;

            char tone = tmp[1].charAt(0);
            // A space removes an existing tone mark and otherwise leaves the text as it is, yet
            // still counts as composed.
            if (ch == ' ') {
                if (tone != ' ') {
                    mComposingText.deleteCharAt(mComposingText.length() - 1);
                }
            } else if (tone == ' ') {
                // Append tone
                mComposingText.append(ch);
            } else {
                // Change tone
                mComposingText.setCharAt(mComposingText.length() - 1, ch);
            }
            return true;
        }

        // The initial always ends up at index 0, so typing it after a final still gives
        // initial-first order.
        if (ZhuyinTable.getInitials(ch) > 0) {
            // Replace an existing initial, otherwise prepend the new one.
            if (mComposingText.length() > 0
                    && ZhuyinTable.getInitials(mComposingText.charAt(0)) != 0) {
                mComposingText.setCharAt(0, ch);
            } else {
                mComposingText.insert(0, ch);
            }
            return true;
        }

        // Finals for which isYiWuYuFinals is true replace slot 1 and all others replace slot 2,
        // keeping the remaining slots.
        if (ZhuyinTable.getFinals(String.valueOf(ch)) > 0) {
            char[] tmp = decompose();
            if (ZhuyinTable.isYiWuYuFinals(ch)) {
                tmp[1] = ch;
            } else {
                tmp[2] = ch;
            }

            // Empty slots hold '\0' and are skipped, so the text is rejoined in initial, medial,
            // final, tone order.
            mComposingText.setLength(0);
            for (int i = 0; i < tmp.length; i++) {
                if (tmp[i] != '\0') {
                    mComposingText.append(tmp[i]);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Returns the four slots initial, medial, final and tone, with '\0' for empty ones. If
     * stripTones fails, every slot is empty, so the caller's rebuild leaves only the new final.
     */
    private char[] decompose() {
        char[] result = new char[4];

        String txt = mComposingText.toString();
        String tmp[] = ZhuyinTable.stripTones(txt);
        if (tmp == null)
            return result;

        char tone = tmp[1].charAt(0);
        if (tone != ' ') {
            result[3] = tone;
        }

        txt = tmp[0];
        if (ZhuyinTable.getInitials(txt.charAt(0)) > 0) {
            result[0] = txt.charAt(0);
            txt = txt.substring(1);
        }

        if (txt.length() > 0) {
            if (ZhuyinTable.isYiWuYuFinals(txt.charAt(0))) {
                result[1] = txt.charAt(0);
                if (txt.length() > 1) {
                    result[2] = txt.charAt(1);
                }
            } else {
                result[2] = txt.charAt(0);
            }
        }

        return result;
    }

    @Override
    public void deleteLast() {
        // The text must not be empty here, since setLength with a negative length throws.
        mComposingText.setLength(mComposingText.length() - 1);
        getPreferredWordsFromDictioanry();
    }

    @Override
    public String getTypedWord() {
        return mComposingText.toString();
    }

    @Override
    public void reset() {
        super.reset();
        mComposingText.setLength(0);
    }
}
