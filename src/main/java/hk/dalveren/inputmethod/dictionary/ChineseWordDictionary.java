/*
 * Looks up words in a ternary search tree held as one byte array read from an asset, collecting
 * candidates that continue a typed prefix of Chinese characters. getWords clears the shared
 * bounded queue. getWordRec then walks the tree, comparing one typed character per depth. Once the
 * whole prefix has matched, it switches to completion mode and hands every terminal node below to
 * addWord with its stored frequency. After close or a failed load, the search is skipped.
 */
package hk.dalveren.inputmethod.dictionary;

import android.content.Context;
import android.util.Log;

import hk.dalveren.inputmethod.utils.BoundedPriorityQueue3;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

public class ChineseWordDictionary {
	private final static String LOG_TAG = "ChineseWordDictionary";
	private static final int MAX_CANDIDATES = 32;
	private static final String DICT_FILE = "chi.bin";
	/**
	 * Bits of the flag byte that follows each node's 2-byte big-endian character. After the
	 * optional frequency byte, the child pointers that are present follow as 3-byte addresses, in
	 * left, middle, right order.
	 */
	private static final int MIDDLE_CHILD_MASK = 0x40;
	private static final int LEFT_CHILD_MASK = 0x80;
	private static final int RIGHT_CHILD_MASK = 0x20;
	private static final int TERMINAL_MASK = 0x10;
	private static final int FREQ_MASK = 0x08;

	private BoundedPriorityQueue3 mWordFreqs;
	private byte[] mDict;
	private Context mContext;
	/**
	 * Holds the characters gathered below the matched prefix; wordSize is the next free slot.
	 */
	private char[] mWord = new char[8];

	public ChineseWordDictionary(Context context) {
		mContext = context;
		mWordFreqs = new BoundedPriorityQueue3(MAX_CANDIDATES);
		try {
			loadDictionary();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error loading dictionary " + DICT_FILE);
		}
	}

	/**
	 * Reads the whole asset into memory in 1 KB blocks, since getWordRec indexes the array
	 * directly by absolute offsets.
	 */
	public void loadDictionary() throws Exception {
		InputStream ins = mContext.getAssets().open(DICT_FILE);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int rd;
		byte[] block = new byte[1024];
		while ((rd = ins.read(block)) > 0) {
			buf.write(block, 0, rd);
		}
		ins.close();
		mDict = buf.toByteArray();
		System.out.println("Dict size " + mDict.length);

	}

	/**
	 * With the array dropped, later getWords calls skip the search and return the cleared queue's
	 * list.
	 */
	public void close() {
		mDict = null;
	}

	public List<String> getWords(char[] chars, int size) {
		mWordFreqs.clear();
		if (mDict != null) {
			getWordRec(0, 0, chars, size, false, 0);
		}
		return mWordFreqs.getWordList();
	}

	/**
	 * pos is the node's offset, depth the index into chars being matched, maxSize the prefix
	 * length, and wordSize the count of continuation characters written to mWord. Example with a
	 * two-character prefix: matching chars[0] follows the middle pointer with depth 1 and
	 * completion false; matching chars[1] follows it with depth 2 and completion true, since depth
	 * equals maxSize - 1.
	 */
	private void getWordRec(int pos, int depth, char[] chars, int maxSize,
			boolean completion, int wordSize) {
		// In completion mode no typed character is compared, so this value is never read there.
		final char currentChar = (completion ? 0xffff : chars[depth]);
		final char c = (char) ((mDict[pos] & 0xff) << 8 | (mDict[pos + 1] & 0xff));
		pos += 2;
		final boolean hasLeft = (mDict[pos] & LEFT_CHILD_MASK) > 0;
		final boolean hasMiddle = (mDict[pos] & MIDDLE_CHILD_MASK) > 0;
		final boolean hasRight = (mDict[pos] & RIGHT_CHILD_MASK) > 0;
		final boolean isTerminal = (mDict[pos] & TERMINAL_MASK) > 0;
		final boolean hasFreq = (mDict[pos] & FREQ_MASK) > 0;
		pos++;
		int freq = 0;
		// A terminal node without the frequency flag is ranked with frequency 0.
		if (hasFreq) {
			freq = (mDict[pos++] & 0xff);
		}
		// Completion visits all three children in stored order, advancing pos past each address.
		// Siblings reuse wordSize because they replace the current character, while the middle
		// child appends after it.
		if (completion) {
			mWord[wordSize] = c;
			if (isTerminal) {
				addWord(mWord, wordSize + 1, freq);
			}
			if (hasLeft) {
				int nextPos = (mDict[pos] & 0xff) << 16 | (mDict[pos + 1] & 0xff)
						<< 8 | (mDict[pos + 2] & 0xff);
				pos += 3;
				getWordRec(nextPos, depth, chars, maxSize, true, wordSize);
			}
			if (hasMiddle) {
				int nextPos = (mDict[pos] & 0xff) << 16 | (mDict[pos + 1] & 0xff)
						<< 8 | (mDict[pos + 2] & 0xff);
				pos += 3;
				mWord[wordSize] = c;
				getWordRec(nextPos, depth + 1, chars, maxSize, true, wordSize + 1);
			}
			if (hasRight) {
				int nextPos = (mDict[pos] & 0xff) << 16 | (mDict[pos + 1] & 0xff)
						<< 8 | (mDict[pos + 2] & 0xff);
				pos += 3;
				getWordRec(nextPos, depth, chars, maxSize, true, wordSize);
			}
		} else {
			// Prefix mode follows at most one child. The left address comes first when present,
			// the middle address sits after any left address, and the right address sits after any
			// left and middle addresses.
			if (currentChar < c) {
				if (hasLeft) {
					int nextPos = (mDict[pos] & 0xff) << 16 | (mDict[pos + 1] & 0xff)
							<< 8 | (mDict[pos + 2] & 0xff);
					getWordRec(nextPos, depth, chars, maxSize, false, 0);
				}
			} else if (currentChar > c) {
				if (hasRight) {
					if (hasLeft) {
						pos += 3;
					}
					if (hasMiddle) {
						pos += 3;
					}
					int nextPos = (mDict[pos] & 0xff) << 16 | (mDict[pos + 1] & 0xff)
							<< 8 | (mDict[pos + 2] & 0xff);
					getWordRec(nextPos, depth, chars, maxSize, false, 0);
				}
			} else if (currentChar == c ){
				if (hasMiddle) {
					if (hasLeft) {
						pos += 3;
					}
					int nextPos = (mDict[pos] & 0xff) << 16 | (mDict[pos + 1] & 0xff)
							<< 8 | (mDict[pos + 2] & 0xff);

					// Completion starts only once the last prefix character has matched; a
					// mismatch anywhere ends the search with nothing added.
					getWordRec(nextPos, depth + 1, chars, maxSize, 
							   (depth == (maxSize - 1)), 0);
				}
			}
		}
	}

	/**
	 * Copies the first size characters because mWord is overwritten by later visits.
	 */
	private void addWord(char[] word, int size, int freq) {
		char[] c = new char[size];
		System.arraycopy(word, 0, c, 0, size);
		mWordFreqs.add(c, freq);
	}

}
