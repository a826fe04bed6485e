/*
 * Collects key presses as root codes in a fixed-size buffer and, after each add or delete, asks
 * the character dictionary for the candidates of the roots typed so far. In fuzzy mode, each
 * position also keeps the roots of the neighbouring keys, and the lookup goes through
 * getWordsFuzzy. getWordComposer picks the capacity, dictionary, translate code and display codes
 * from the method and the settings; Zhuyin and Pinyin get their own composer subclasses.
 * getTypedWord maps the roots back to characters for display. mPreferredWords is rebuilt by lookUp
 * and replaced by reset.
 */
package hk.dalveren.inputmethod;

import android.content.Context;

import hk.dalveren.inputmethod.dictionary.ChangjieDictionary;
import hk.dalveren.inputmethod.dictionary.ChineseCharDictionary;
import hk.dalveren.inputmethod.dictionary.ChineseUserCharDictionary;
import hk.dalveren.inputmethod.dictionary.FuzzyChangjieDictionary;
import hk.dalveren.inputmethod.dictionary.PinyinDictionary;
import hk.dalveren.inputmethod.dictionary.QuickDictionary;
import hk.dalveren.inputmethod.dictionary.StrokeDictionary;
import hk.dalveren.inputmethod.dictionary.ZhuyinDictionary;
import hk.dalveren.inputmethod.pinyin.PinyinComposer;
import hk.dalveren.inputmethod.zhuyin.ZhuyinComposer;

import java.util.ArrayList;
import java.util.List;

/**
 * Composes the roots of a table-based Chinese method. A key code minus the translate code is the
 * root code the dictionary reads; the typed word shows each root through the display codes.
 */
public class ChineseWordComposer implements WordComposer {
    /**
     * Indexed by root code: with translate code 'a', key 'c' gives root 2 and shows the third
     * entry.
     */
    private static final char[] CHANGJIE_RADICALS = "日月金木水火土竹戈十大中一弓人心手口尸廿山女田難卜重"
            .toCharArray();
    private static final char[] CHANGJIE_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    /**
     * Stroke roots 0 to 5 index this table; any larger root falls back to its key character in
     * getTypedWord.
     */
    private static final char[] STROKES = "一丨丿丶乛＊".toCharArray();

    /**
     * Capacity is the size passed in; only the first mSize entries hold roots.
     */
    protected char[] mTypedChars;
    protected int mSize;
    protected List<String> mPreferredWords;
    protected int mTranslateCode;
    protected ChineseCharDictionary mCharDictionary;
    private final char[] mDisplayCodes;
    private final boolean mFuzzy;
    /**
     * One row of roots per typed position, filled only when mFuzzy is set.
     */
    private final int[][] mTypedCodes;

    public ChineseWordComposer(int size, ChineseCharDictionary charDictionary, int translateCode,
            char[] displayCodes, boolean fuzzy) {
        mTypedChars = new char[size];
        mTypedCodes = new int[size][];
        mCharDictionary = charDictionary;
        mTranslateCode = translateCode;
        mDisplayCodes = displayCodes;
        mFuzzy = fuzzy;
        mPreferredWords = new ArrayList<String>();
    }

    /**
     * Builds the composer of the given method with the dictionaries that the settings choose.
     */
    public static ChineseWordComposer getWordComposer(DalveRen dalveRen, String method,
            ChineseUserCharDictionary userCharDictionary) {
        Context context = dalveRen;
        boolean extended = Settings.isShowExtendedChars();
        char[] radicals = Settings.isUseEnglishKeyForChangjie() ? CHANGJIE_LETTERS : CHANGJIE_RADICALS;
        // Quick takes 2 roots and Stroke 64; Zhuyin takes 4 with translate code 0, and Pinyin 48,
        // both with no display table. Any other method is Changjie with 5 roots, fuzzy only when
        // auto-correction is on.
        if (Settings.QUICK.equals(method)) {
            return new ChineseWordComposer(2,
                    new QuickDictionary(context, userCharDictionary, extended), 'a', radicals, false);
        } else if (Settings.STROKE.equals(method)) {
            return new ChineseWordComposer(64,
                    new StrokeDictionary(context, userCharDictionary, extended), 'a', STROKES, false);
        } else if (Settings.ZHUYIN.equals(method)) {
            return new ZhuyinComposer(4, new ZhuyinDictionary(context, false), 0, null);
        } else if (Settings.PINYIN.equals(method)) {
            return new PinyinComposer(48, new PinyinDictionary(context), 'a', null);
        } else if (Settings.isChangjieAutoCorrection()) {
            return new ChineseWordComposer(5,
                    new FuzzyChangjieDictionary(context, userCharDictionary, extended), 'a', radicals, true);
        }
        return new ChineseWordComposer(5,
                new ChangjieDictionary(context, userCharDictionary, extended), 'a', radicals, false);
    }

    @Override
    public int size() {
        return mSize;
    }

    @Override
    public void add(int primaryCode, int[] keyCodes) {
        // Once the buffer is full, further keys are dropped and no lookup runs.
        if (mSize == mTypedChars.length)
            return;
        // For example, 'd' minus 'a' stores root 3.
        mTypedChars[mSize] = (char) (primaryCode - mTranslateCode);
        if (mFuzzy)
            mTypedCodes[mSize] = translate(primaryCode, keyCodes);
        mSize++;
        lookUp();
    }

    /**
     * The root codes of the pressed key and its neighbours, the pressed one first.
     */
    private int[] translate(int primaryCode, int[] keyCodes) {
        int count = 1;
        // Sized for the worst case of the pressed key plus every neighbour, then trimmed below.
        int[] codes = new int[1 + (keyCodes == null ? 0 : keyCodes.length)];
        codes[0] = primaryCode - mTranslateCode;
        if (keyCodes != null) {
            for (int code : keyCodes) {
                int root = code - mTranslateCode;
                // Skips the pressed key's own code and any code below the translate code. For
                // example, primary 'b' with neighbours {'b','a','n'} gives [1, 0, 13].
                if (code != primaryCode && root >= 0)
                    codes[count++] = root;
            }
        }
        int[] result = new int[count];
        System.arraycopy(codes, 0, result, 0, count);
        return result;
    }

    private void lookUp() {
        // Cleared first, so an empty buffer or a null result leaves no candidates.
        mPreferredWords.clear();
        if (mSize == 0)
            return;
        List<String> words = mFuzzy ? mCharDictionary.getWordsFuzzy(mTypedCodes, mSize)
                : mCharDictionary.getWords(mTypedChars, mSize);
        if (words != null)
            mPreferredWords.addAll(words);
    }

    @Override
    public void deleteLast() {
        if (mSize > 0) {
            // Only the count shrinks; the stale root is overwritten by the next add.
            mSize--;
            lookUp();
        }
    }

    @Override
    public void reset() {
        mSize = 0;
        // A new list, so a list handed out earlier by getPreferredWords keeps its contents.
        mPreferredWords = new ArrayList<String>();
    }

    @Override
    public List<String> getPreferredWords() {
        return mPreferredWords;
    }

    /**
     * The first candidate, or null when there is none to commit.
     */
    @Override
    public String getPreferredWord() {
        return (mPreferredWords == null || mPreferredWords.isEmpty()) ? null : mPreferredWords.get(0);
    }

    @Override
    public String getTypedWord() {
        StringBuilder typed = new StringBuilder(mSize);
        for (int i = 0; i < mSize; i++) {
            char code = mTypedChars[i];
            // A root inside the display table shows its symbol; otherwise the key character is
            // rebuilt. For example, root 2 with the letter table shows 'C'.
            typed.append((mDisplayCodes != null && code < mDisplayCodes.length) ? mDisplayCodes[code]
                    : (char) (code + mTranslateCode));
        }
        return typed.toString();
    }
}
