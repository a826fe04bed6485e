/*
 * Suggests English words for a sequence of key presses by walking a compact trie loaded from an
 * asset. It tolerates nearby keys, skipped apostrophes and hyphens, and completions past the typed
 * length. Each input position holds several candidate codes, the first being the key actually
 * pressed. getWords stores these in fields, sets depth and edit limits from the input size, and
 * starts getWordRec at the root. The recursion scores each word it reaches by stored frequency
 * times a multiplier that doubles on every primary-key match, and addWord copies the word into the
 * bounded queue.
 */
package hk.dalveren.inputmethod.dictionary;

import android.content.Context;
import android.util.Log;

import hk.dalveren.inputmethod.utils.BoundedPriorityQueue3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class EnglishDictionary {
	private final static String LOG_TAG = "EnglishDictionary"; 
	private static final String DICT_FILE = "en.bin";
	private static final int MAX_CANDIDATES = 32;
	/**
	 * Flag bits of the byte after each child's character. When the address bit is set, that byte
	 * also starts a 3-byte child address whose low 22 bits ADDRESS_MASK keeps.
	 */
	private static final int FLAG_TERMINAL_MASK = 0x80;
	private static final int FLAG_ADDRESS_MASK = 0x40;
	private static final int ADDRESS_MASK = 0x3FFFFF;
	private static final int TYPD_WORD_MULTIPLIER = 2;
	private static final int FULL_WORD_MULTIPLIER = 2;

	private BoundedPriorityQueue3 mWordFreqs;
	private byte[] mDict;
	private Context mContext;
	private int mMaxDepth = 0;
	private int mMaxEditDistance = 0;
	/**
	 * Characters of the current dictionary path, indexed by depth.
	 */
	private char[] mWord = new char[128];
	private int[][] mChars;
	private int mSize;

	public EnglishDictionary(Context context) {
		mContext = context;
		mWordFreqs = new BoundedPriorityQueue3(MAX_CANDIDATES);
		try {
			loadDictionary();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error loading dictionary "+DICT_FILE);
		}
	}

	private void loadDictionary() throws IOException {
		InputStream ins = mContext.getAssets().open(DICT_FILE);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int rd;
		byte[] block = new byte[1024];
		while ((rd = ins.read(block)) > 0) {
			buf.write(block, 0, rd);
		}
		ins.close();
		mDict = buf.toByteArray();
		Log.i(LOG_TAG, "Dict size " + mDict.length);
	}

	public void close() {
		mDict = null;
	}

	/**
	 * chars[i] lists the candidate codes for the i-th typed key, primary key first. Depth may
	 * reach twice the input size. Edits are capped at 2 for fewer than 5 keys and at size/2
	 * otherwise; for 6 keys that gives depth 12 and 3 edits.
	 */
	public List<String> getWords(int[][] chars, int size) {
		mChars = chars;
		mSize = size;
		mWordFreqs.clear();
		mMaxDepth = size * 2;
		mMaxEditDistance = size < 5 ? 2 : (size/2);
		getWordRec(0, 0, false, 1, 0, 0);
		return mWordFreqs.getWordList();
	}

	/**
	 * @param snr Signal-noise ratio
	 */
	private void getWordRec(int pos, final int depth, boolean completion, 
			int snr, int inputIndex, int diff) {
		// Prunes paths that grew too long or used too many alternate keys.
		if (depth > mMaxDepth || diff > mMaxEditDistance) {
			return;
		}
		int[] cs = null;
		// Once every typed key is consumed, the branch only enumerates completions; a null
		// candidate set ends the branch.
		if (inputIndex >= mSize) {
			completion = true;
		} else {
			 cs = mChars[inputIndex];
			 if (cs == null) {
				 return;
			 }
		}
		// Node layout: a child-count byte, then for each child a character byte (255 escapes to a
		// 2-byte big-endian character), the flag or address bytes, and for terminals a frequency
		// byte.
		final int childCount = mDict[pos++] & 0xff;
		for (int i = 0; i < childCount; i++) {
			char c = (char) (mDict[pos++] & 0xff);
			if (c == 255) {
				c = (char) (((mDict[pos++] & 0xff) << 8) | (mDict[pos++] & 0xff));
			}
			final char lowerc = BaseChars.toLowerCase(c);
			// the flag byte is also the first byte of the child address
			final byte flag = (byte) (mDict[pos] & 0xff);
			final boolean terminal = isTerminal(flag); 
			int childAddress = -1;
			if (hasChildren(flag)) {
				childAddress = ((mDict[pos++] & 0xff) << 16) 
						+ ((mDict[pos++] & 0xff) << 8) 
						+ (mDict[pos++] & 0xff);
				childAddress = childAddress & ADDRESS_MASK;
			} else {
				pos++;
			}
			int freq = 1;
			if (terminal) {
				freq = (mDict[pos++] & 0xff);
			}
			// Every terminal below is added at freq times the accumulated multiplier, without
			// consuming input.
			if (completion) {
				mWord[depth]  = c;
				if (terminal) {
					addWord(mWord, depth + 1, freq * snr);
				}
				if (childAddress >= 0 ) {
					getWordRec(childAddress, depth + 1, true, snr, inputIndex, diff);
				}
				continue;
			}
			// A dictionary apostrophe or hyphen is passed over without consuming a key unless the
			// typed key is that character, so typing dont can reach don't.
			if ((c == '\'' && cs[0] != '\'') || (c == '-' && cs[0] != '-') ) {
				mWord[depth] = c;
				if (childAddress >= 0) {
					getWordRec(childAddress, depth + 1, false, snr,  inputIndex, diff);
				}
				continue;
			}
			// Each candidate code equal to the character or its lowercase form opens a branch. The
			// primary key (j == 0) doubles the multiplier, and an alternate costs one edit.
			for (int j = 0; j < cs.length; j++) {
				int addedWeight = (j == 0 ? 2 : 1);
				if ( cs[j] == c || cs[j] == lowerc) {
					mWord[depth] = c;
					if (mSize == (inputIndex + 1)) {
						// terminal character - accept without checking for children
						if (terminal) {
							// With all primary keys, typing buil scores buil at freq*8*2*2 =
							// 32*freq. The word build, reached by the completion call with
							// multiplier 16, gets 16*freq.
							int totalFreq = freq * snr * addedWeight * TYPD_WORD_MULTIPLIER;
							addWord(mWord, depth + 1, totalFreq);
						}
						if (childAddress >= 0) {
							// need to recurse in case a longer word with a 
							// close prefix match has a high frequency
							// e.g. buil for build
							getWordRec(childAddress, depth + 1, true, 
									snr * addedWeight, inputIndex + 1, 
									   (j>0?diff+1:diff));
						}
					} else {
						if (childAddress >= 0) {
							getWordRec(childAddress, depth + 1,  false,
									snr * addedWeight, inputIndex + 1, 
									   (j>0?diff+1:diff));
						}
					}
				}
			}
		}
	}

	private void addWord(char[] word, int depth, int freq) {
        char[] c = new char[depth];
        System.arraycopy(word, 0, c, 0, depth);
        mWordFreqs.add(c, freq);
    }

	private boolean hasChildren(final byte flag) {
		return (flag & FLAG_ADDRESS_MASK) != 0;
	}

	private boolean isTerminal(final byte flag) {
		return (flag & FLAG_TERMINAL_MASK) != 0;
	}
}
