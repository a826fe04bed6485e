/*
 * Collects the characters of the word being typed, together with the alternative key codes of each
 * keystroke, and turns them into suggestion lists from a user dictionary and then the main English
 * dictionary. reset saves the current word state so undo can restore it. getPreferredWords
 * rebuilds the suggestion list on every call and records whether the typed word is itself a
 * dictionary word; getPreferredWord and getTypedWordValid read that result afterwards.
 */
package hk.dalveren.inputmethod;

import hk.dalveren.inputmethod.dictionary.EnglishDictionary;
import hk.dalveren.inputmethod.dictionary.MyAutoText;
import hk.dalveren.inputmethod.dictionary.user.UserDictionary;

import java.util.ArrayList;
import java.util.List;

public class LatinWordComposer implements WordComposer {
    /**
     * Only the initial capacity of the suggestion list; the list itself has no size limit.
     */
    private static final int MAX_CANDIDATE_SIZE = 32;
    private static final int MAX_WORD_LENGTH = 48;
    private EnglishDictionary mDictionary;
    private UserDictionary mUserDictionary;
    private int mCapCount;
    /**
     * One key-code array per keystroke, at most MAX_WORD_LENGTH of them; mSize counts the filled
     * entries.
     */
    private int[][] mChars;
    /**
     * The mLast fields are a snapshot taken by reset and read back by undo.
     */
    private int mLastCapCount;
    private boolean mLastIsCapitalized;
    private int mLastSize;
    private String mLastTypedWord;
    private List<String> mPreferredWords;
    private int mSize;
    private StringBuilder mTypedWord;
    private boolean mIsCapitalized;
    private boolean mTypedWordValid;

    public LatinWordComposer(EnglishDictionary dictionary, UserDictionary userDictionary) {
        this.mDictionary = dictionary;
        this.mUserDictionary = userDictionary;
        this.mSize = 0;
        this.mIsCapitalized = false;
        this.mCapCount = 0;
        this.mChars = new int[MAX_WORD_LENGTH][];
        this.mTypedWord = new StringBuilder(20);
        this.mPreferredWords = new ArrayList<>(MAX_CANDIDATE_SIZE);
        this.mTypedWordValid = false;
    }

    @Override
    public int size() {
        return this.mSize;
    }

    /**
     * Because reset never clears mChars, restoring mSize makes the earlier key-code arrays visible
     * again, as long as nothing was added since. The saved word is appended to the current buffer,
     * so it comes back exactly when the buffer is empty, as it is right after reset.
     */
    public void undo() {
        this.mSize = this.mLastSize;
        this.mTypedWord.append(this.mLastTypedWord);
        this.mIsCapitalized = this.mLastIsCapitalized;
        this.mCapCount = this.mLastCapCount;
    }

    @Override
    public void reset() {
        this.mLastSize = this.mSize;
        this.mLastTypedWord = this.mTypedWord.toString();
        this.mLastIsCapitalized = this.mIsCapitalized;
        this.mLastCapCount = this.mCapCount;
        this.mSize = 0;
        this.mIsCapitalized = false;
        this.mCapCount = 0;
        this.mPreferredWords.clear();
        this.mTypedWord.delete(0, this.mTypedWord.length());
    }

    @Override
    public void add(int primaryCode, int[] keyCodes) {
        // Past 48 keystrokes the character is still appended to the typed word, but no key codes
        // are stored and mSize stops growing.
        if (this.mSize < this.mChars.length) {
            this.mChars[this.mSize++] = keyCodes;
        }
        this.mTypedWord.append((char) primaryCode);
        if (Character.isUpperCase((char) primaryCode)) {
            this.mCapCount++;
            // Only an upper-case first character marks the word as capitalized.
            if (this.mSize == 1) {
                this.mIsCapitalized = true;
            }
        }
    }

    @Override
    public void deleteLast() {
        // mSize is clamped at zero, while the character is removed from the typed word.
        this.mSize--;
        if (this.mSize < 0) {
            this.mSize = 0;
        }
        int length = this.mTypedWord.length() - 1;
        char last = this.mTypedWord.charAt(length);
        this.mTypedWord.deleteCharAt(length);
        if (Character.isUpperCase(last)) {
            this.mCapCount--;
            // The capitalized mark is cleared only when removing an upper-case character leaves
            // the word empty.
            if (this.mSize == 0) {
                this.mIsCapitalized = false;
            }
        }
    }

    /**
     * Words shorter than two characters take suggestions from MyAutoText and are never valid.
     * Longer words list user-dictionary matches before main-dictionary ones; for a capitalized
     * word each suggestion's first letter is upper-cased. The first suggestion equal to the typed
     * word is dropped and marks it valid, so typed "The" with dictionary "the" yields a valid word
     * rather than a duplicate; later equal entries are kept.
     */
    private void getSuggestions() {
        List<String> suggestions = this.mPreferredWords;
        suggestions.clear();
        boolean typedWordValid = false;
        String typedWord = this.mTypedWord.toString();
        if (typedWord.length() < 2) {
            MyAutoText.getSuggestion(typedWord, suggestions);
            this.mTypedWordValid = false;
            return;
        }
        List<String> fromUserDictionary = this.mUserDictionary.getWords(this.mChars, this.mSize);
        int suggSize = fromUserDictionary.size();
        for (int i = 0; i < suggSize; i++) {
            String word = fromUserDictionary.get(i);
            if (this.mIsCapitalized && !Character.isUpperCase(word.charAt(0))) {
                word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
            }
            if (typedWordValid || !word.equals(typedWord)) {
                suggestions.add(word);
            } else {
                typedWordValid = true;
            }
        }
        List<String> fromMainDictionary = this.mDictionary.getWords(this.mChars, this.mSize);
        suggSize = fromMainDictionary.size();
        for (int i = 0; i < suggSize; i++) {
            String word = fromMainDictionary.get(i);
            if (this.mIsCapitalized && !Character.isUpperCase(word.charAt(0))) {
                word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
            }
            if (typedWordValid || !word.equals(typedWord)) {
                suggestions.add(word);
            } else {
                typedWordValid = true;
            }
        }
        this.mTypedWordValid = typedWordValid;
    }

    public boolean getTypedWordValid() {
        return this.mTypedWordValid;
    }

    @Override
    public List<String> getPreferredWords() {
        getSuggestions();
        // An empty list is returned as null, which updateCandidates treats as no suggestions.
        return this.mPreferredWords.isEmpty() ? null : this.mPreferredWords;
    }

    @Override
    public String getPreferredWord() {
        // Reads the list built by the last getPreferredWords call and does not recompute it.
        return (this.mPreferredWords.isEmpty() || this.mTypedWordValid) ? this.mTypedWord.toString() : this.mPreferredWords.get(0);
    }

    @Override
    public String getTypedWord() {
        // An empty word gives null rather than an empty string.
        return this.mTypedWord.length() == 0 ? null : this.mTypedWord.toString();
    }

    public boolean isMostlyCaps() {
        // True for more than one upper-case character, for example "USA" with 3, but not "Hello"
        // with 1.
        return this.mCapCount > 1;
    }
}
