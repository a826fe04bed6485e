/*
 * Looks up Chinese characters by Changjie key codes in a trie loaded from an asset, letting each
 * typed position match any of several alternative codes. getWordsFuzzy clears the bounded queue
 * and calls getFromDict, which follows matching children one input position at a time. At the last
 * position it adds the node's own characters with a high score, then calls getWordRec to add
 * characters from deeper nodes at their raw frequency. addWord can raise any candidate by the
 * count that ChineseUserCharDictionary returns for it.
 */
package hk.dalveren.inputmethod.dictionary;

import android.content.Context;

import hk.dalveren.inputmethod.Settings;
import hk.dalveren.inputmethod.utils.BoundedPriorityQueue3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FuzzyChangjieDictionary extends ChineseCharDictionary {
	private final static String LOG_TAG = "FuzzyChangjieDictionary"; 
	private static final String DICT_FILE = "changjie.bin";
	private static final int ADDRESS_MASK = 0x3FFFFF;
	private static final int FLAG_TERMINAL_MASK = 0x80;
	private static final int FLAG_ADDRESS_MASK = 0x40;
	
	private static final int MAX_CANDIDATES = 64;
	private static final int USER_FREQ_RATE = 42; // 0->0; 1->42; 2->84; 3->126;

	private BoundedPriorityQueue3 mWordFreqs;
	private byte[] mDict;
	private Context mContext;
	private ChineseUserCharDictionary mChineseUserCharDictionary;
	private boolean mShowExtended;
	/**
	 * One-element buffer refilled for each character handed to addWord.
	 */
	private char[] mTmpChar;

	/**
	 * @param showExtended - whether to show characters flagged as extended
	 */
	public FuzzyChangjieDictionary(Context context, ChineseUserCharDictionary chineseUserCharDictionary, 
			boolean showExtended) {
		mContext = context;
		mChineseUserCharDictionary = chineseUserCharDictionary;
		mShowExtended = showExtended;
		mWordFreqs = new BoundedPriorityQueue3(MAX_CANDIDATES);
		mTmpChar = new char[1];
		// A failed load is ignored, leaving mDict null.
		try {
			loadDictionary();
		} catch (Exception e) {
		}
	}

	@Override
	public void loadDictionary() throws Exception {
		mDict = openDictionary(DICT_FILE);
		System.out.println("dictionary size "+mDict.length);
	}

	private byte[] openDictionary(String file) throws IOException {
		InputStream ins = mContext.getAssets().open(file);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int rd;
        byte[] block = new byte[1024];
        while ((rd=ins.read(block))>0) {
            buf.write(block, 0, rd);       
        }
        ins.close();
        return buf.toByteArray();
	}

	@Override
	public void close() {
		mDict = null;
	}

	/**
	 * Returns null, because this dictionary answers only through getWordsFuzzy.
	 */
	@Override
	public List<String> getWords(char[] chars, int size) {
		// use other method version
		return null;
	}

	@Override
    public  List<String> getWordsFuzzy(int[][] inputcodes, int inputsize) {
		mWordFreqs.clear();
		// An empty input adds nothing, so the cleared queue's list is returned.
		if (inputsize > 0) {
			getFromDict(inputcodes, inputsize, 0 ,0, 1);
		}
		return mWordFreqs.getWordList();
    }
	
	/**
	 * Traverse dictionary for terminal nodes with right input sequence of keycodes
	 */
	private void getFromDict(int[][] keycodes, int inputSize, int cur, int pos, int snr) {
		
		// Node layout: a child-count byte, then for each child a key-code byte, then either a
		// 3-byte child address whose first byte carries the flags or a lone flag byte. For
		// terminals, a count byte follows, then 3 bytes per character: a big-endian char, then a
		// byte whose high bit marks extended and whose low 7 bits hold the frequency. Every branch
		// must advance ptr past exactly these bytes, or the next sibling is misread.
		int[] curChars = keycodes[cur];
		int ptr = pos;
		final int size = mDict[ptr++] & 0xff;
		for (int j = 0; j < size; j++) {
			final int kc = mDict[ptr++] & 0xff;
			// the flag byte is also the first byte of the child address
			final byte flag = (byte) (mDict[ptr] & 0xff);
			boolean found = false;
			// Only the first matching alternative is followed, and a match on the typed code (i ==
			// 0) raises snr by one.
			for (int i = 0; i < curChars.length; i++) {
				if (curChars[i] == kc) {
					found = true;
					int snrinc = (i == 0 ? 1 : 0);
					// Before the last position only the child subtree matters, so the characters
					// stored on this node are stepped over.
					if (cur < (inputSize - 1)) {
						if (!hasChildren(flag)) {
							ptr ++;
							if (isTerminal(flag)) {
								// dead end
								int count = mDict[ptr++] & 0xff;
								ptr = ptr + count * 3; // skip value
							}	
							break;
						}
						final int childPos = ((mDict[ptr++] & 0xff) << 16) 
								+ ((mDict[ptr++] & 0xff) << 8) 
								+ (mDict[ptr++] & 0xff);
						int childAddress = childPos & ADDRESS_MASK;
						getFromDict(keycodes, inputSize, cur+1, childAddress, snr + snrinc);
						if (isTerminal(flag)) {
							int count = mDict[ptr++] & 0xff;
							ptr = ptr + count * 3; // skip value
						}	
						break;
					} else {
						int childAddress = -1;
						if (hasChildren(flag)) {
							final int childPos = ((mDict[ptr++] & 0xff) << 16) 
									+ ((mDict[ptr++] & 0xff) << 8) 
									+ (mDict[ptr++] & 0xff);
			    			childAddress = childPos & ADDRESS_MASK;
						} else {
							ptr ++;
						}
						if (isTerminal(flag)) {
							int wdCount = mDict[ptr++] & 0xff;
							for (int k = 0; k < wdCount; k++) {
								mTmpChar[0] = (char) (( (mDict[ptr++] & 0xff) << 8 ) 
										+ (mDict[ptr++] & 0xff));
								boolean extended = (mDict[ptr] & 0x80) != 0 ;
								int wordFreq = (mDict[ptr++] & 0x7f) + 255;
								if (mShowExtended || !extended) {
									// Exact-length matches score at least 1 * 256 + 255 = 511.
									// That always exceeds the 0..127 frequency plus at most 126
									// user boost that getWordRec candidates receive.
									int totalFreq = (snr + snrinc) * 256 + wordFreq;
									addWord(mTmpChar, totalFreq);
								}
							}
						}		    			
						if (childAddress >= 0 ) {
							// Also offers characters with longer codes under this node, descending
							// while the level budget from twice the input size lasts and further
							// while fewer than 10 have been found.
							getWordRec(childAddress, inputSize * 2, 10);
						}				
						break;
					}
				}
			}
			// A child matching no alternative is stepped over using the same layout rules.
			if (!found) { // skip
				if (hasChildren(flag)) {
					ptr += 3; // skip node address
				} else {
					ptr ++;
				}
				if (isTerminal(flag)) {
					int count = mDict[ptr++] & 0xff;
					ptr = ptr + count * 3; // skip value
				}	
			}
		}
	}

	/**
	 * Collect the characters stored below the given node, descending at most
	 * maxLevel levels unless more candidates are still wanted.
	 */
	private void getWordRec(int pos, int maxLevel, int tofoundCandidate) {
		// tofoundCandidate is passed by value, so the count still wanted is tracked per branch and
		// siblings never see a child's finds. Children are entered while maxLevel exceeds 1, so a
		// call with 4 reaches nodes three levels below, then deeper only while that count is
		// positive.
		int ptr = pos;
		final int size = mDict[ptr++] & 0xff;
		for (int j = 0; j < size; j++) {
			final char kc = (char) (mDict[ptr++] & 0xff);
			// the flag byte is also the first byte of the child address
			final byte flag = (byte) (mDict[ptr] & 0xff);
			int childAddress = -1;
			if (hasChildren(flag)) {
				final int childPos = ((mDict[ptr++] & 0xff) << 16) 
						+ ((mDict[ptr++] & 0xff) << 8) 
						+ (mDict[ptr++] & 0xff);
    			childAddress = childPos & ADDRESS_MASK;
			} else {
				ptr += 1;
			}
			
			// Process words containing this Rad
			if (isTerminal(flag)) {
				int wdCount = mDict[ptr++] & 0xff;
				for (int k = 0; k < wdCount; k++) {
					mTmpChar[0] = (char) (((mDict[ptr++] & 0xff) << 8 ) 
							+ (mDict[ptr++] & 0xff));
					boolean extended = (mDict[ptr] & 0x80) != 0 ;
					int wordFreq = mDict[ptr++] & 0x7f;
					if (mShowExtended || !extended) {
						addWord(mTmpChar, wordFreq);
						tofoundCandidate--;
					}
				}
			}		    			
			if (childAddress >= 0 ) {
				if (maxLevel > 1 || tofoundCandidate > 0) {
					getWordRec(childAddress, (maxLevel-1), tofoundCandidate);
				}
			}
		}
	}

    private void addWord(char[] tmpChar, int freq) {
    	// The user count is capped at 3, so the boost never exceeds 3 * USER_FREQ_RATE = 126.
    	if (Settings.isUserFreqOrdering()) { // use user-frequency-ordering
    		int userFreq = mChineseUserCharDictionary.get(tmpChar[0]);
    		userFreq = Math.min(userFreq, 3);
    		mWordFreqs.add(tmpChar, userFreq * USER_FREQ_RATE + freq);
    	} else {
        	mWordFreqs.add(tmpChar, freq);    		
    	}
    }

	private boolean isTerminal (final byte flag) {
		return (flag & FLAG_TERMINAL_MASK) != 0;
	}


	private boolean hasChildren(final byte flag) {
		return (flag & FLAG_ADDRESS_MASK) != 0;
	}

}
