/*
 * Collects typed pinyin characters in the buffer inherited from ChineseWordComposer. After each
 * add or delete it asks the PinyinDictionary for words matching the current characters and
 * replaces the preferred-word list with them, while the other overrides defer to the superclass.
 */
package hk.dalveren.inputmethod.pinyin;

import hk.dalveren.inputmethod.ChineseWordComposer;
import hk.dalveren.inputmethod.dictionary.PinyinDictionary;

public class PinyinComposer extends ChineseWordComposer {
	private static final String LOG_TAG = "PinyinComposer";
	
	private PinyinDictionary mPinyinDictionary;
	/**
	 * Last dictionary result, null until the first add.
	 */
	private PinyinDictionary.Suggestion mSuggestion = null;
	
	public PinyinComposer(int size, PinyinDictionary pinyinDictionary, int codePoint, char[] userChinesePinyinDisplay) {
		super(size, null, codePoint, userChinesePinyinDisplay, false);
		
		mPinyinDictionary = pinyinDictionary;
	}

	@Override
	public int size() {
		return super.size();
	}

	@Override
	public void add(int primaryCode, int[] keyCodes) {
		// A key that arrives when the buffer is full is ignored, and no lookup is made.
		if (mSize != mTypedChars.length) {
			// The key code is shifted by mTranslateCode before it is stored as a character.
			mTypedChars[mSize++] = (char) (primaryCode - mTranslateCode);
			mSuggestion = mPinyinDictionary.getWords(mTypedChars, mSize);
			mPreferredWords.clear();
			for (String w : mSuggestion.getWords()) mPreferredWords.add(w);
		}
	}

	@Override
	public void deleteLast() {
		mSize--;
		// Once the buffer is empty no lookup is made, so the earlier suggestions stay in place.
		if (mSize > 0) {
			mSuggestion = mPinyinDictionary.getWords(mTypedChars, mSize);
			mPreferredWords.clear();
			for (String w : mSuggestion.getWords()) mPreferredWords.add(w);
		}
	}

	@Override
	public String getTypedWord() {
		return super.getTypedWord();
	}

	@Override
	public void reset() {
		super.reset();
	}
	
}
