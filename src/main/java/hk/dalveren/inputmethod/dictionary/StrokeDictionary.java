/*
 * Looks up Chinese characters by stroke codes in a byte-packed trie that is read whole from an app
 * asset into memory. getWords clears the shared candidate queue, then getFromDict walks the trie;
 * it consumes the input codes one entry at a time and treats code 5 as a wildcard. Once the input
 * runs out, getFromDict takes the matched entry's own characters and passes its subtree to
 * getWordRec, which gathers descendant characters down to a depth set by the query length. Every
 * candidate goes through addWord, which may add a bonus from the user dictionary, into a queue
 * built with a bound of 64.
 */
package hk.dalveren.inputmethod.dictionary;

import android.content.Context;
import android.util.Log;

import hk.dalveren.inputmethod.Settings;
import hk.dalveren.inputmethod.utils.BoundedPriorityQueue3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class StrokeDictionary extends ChineseCharDictionary {
    private static final String LOG_TAG = "StrokeDictionary";
    private static final String DICT_FILE = "stroke.bin";
    /**
     * An input code equal to this matches any stored code at that position.
     */
    private static final int WILDCARD_CODE = 5;
    /**
     * Added once per recorded user selection, with the count capped at 3, so the user bonus is at
     * most 126.
     */
    private static final int USER_FREQ_RATE = 42;
    private static final int MAX_CANDIDATES = 64;
    /**
     * Flag byte layout: bit 0x08 marks a child address, the high nibble holds the word count (0 to
     * 15), and the low three bits are the top bits of the 19-bit address.
     */
    private static final int FLAG_ADDRESS_MASK = 0x08;
    private static final int FLAG_TERMINAL_WORD_COUNT_MASK = 0xF0;
    private static final int ADDRESS_MASK = 0x0007ffff;
    private byte[] mDict;
    private Context mContext;
    private BoundedPriorityQueue3 mWordFreqs;
    private ChineseUserCharDictionary mChineseUserCharDictionary;
    private boolean mShowExtended;
    /**
     * One-character buffer reused for every candidate passed to the queue.
     */
    private char[] mTmpChar;

    public StrokeDictionary(Context context, ChineseUserCharDictionary chineseUserCharDictionary, boolean showExtended) {
        mContext = context;
        mChineseUserCharDictionary = chineseUserCharDictionary;
        mWordFreqs = new BoundedPriorityQueue3(MAX_CANDIDATES);
        mTmpChar = new char[1];
        mShowExtended = showExtended;

        // A failed load is only logged, which leaves mDict null.
        try {
            loadDictionary();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error loading dictionary " + DICT_FILE);
        }
    }

    @Override
    public void loadDictionary() throws Exception {
        mDict = openDictionary(DICT_FILE);
        Log.d(LOG_TAG, "dictionary size " + mDict.length);
    }

    /**
     * Copies the asset in 1024-byte chunks until read reports no more bytes.
     */
    private byte[] openDictionary(String file) throws IOException {
        InputStream stream = mContext.getAssets().open(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int n;
        n = stream.read(buffer);

        while (n > 0) {
            out.write(buffer, 0, n);
            n = stream.read(buffer);
        }

        stream.close();
        return out.toByteArray();
    }

    @Override
    public void close() {
        // Lookups read mDict directly, so loadDictionary has to run again before the next
        // getWords.
        mDict = null;
    }

    @Override
    public List<String> getWords(char[] input, int code_size) {
        // The queue is shared across calls, so it is cleared first; with code_size 0 the result
        // comes from the empty queue.
        mWordFreqs.clear();

        if (code_size > 0) {
            getFromDict(input, code_size, 0, 0, 0);
        }

        return mWordFreqs.getWordList();
    }

    /**
     * Each entry stores a run of codes, so one entry can consume several input codes. An entry is
     * read in full only if its first code equals input[ci], or if that code is a wildcard; all
     * other entries are skipped using their stored lengths. n_wildcard counts the wildcards found
     * at the start of each level visited.
     */
    private void getFromDict(char[] input, int code_size, int ci, int pos, int n_wildcard) {
        char cur_code = input[ci];

        if (cur_code == WILDCARD_CODE) {
            n_wildcard++;
        }

        int n_node = mDict[pos++] & 0xff;

        for (int i = 0; i < n_node; i++) {
            int n_code = mDict[pos++] & 0xff;
            // the first code is also the first entry of the node's code list
            char code = (char) (mDict[pos] & 0xff);

            if (cur_code == code || cur_code == WILDCARD_CODE) {
                char[] codes = new char[n_code];
                for (int k = 0; k < n_code; k++) {
                    codes[k] = (char) (mDict[pos++] & 0xff);
                }

                byte flag = (byte) (mDict[pos] & 0xff);
                int addr = -1;

                if (hasChildren(flag)) {
                    // the child address spans the flag byte and the two bytes after it
                    addr = ((mDict[pos] & 0xff) << 16)
                            + ((mDict[pos + 1] & 0xff) << 8)
                            + (mDict[pos + 2] & 0xff) & ADDRESS_MASK;

                    // Consumes the flag plus the two address bytes; without children only the flag
                    // byte is consumed.
                    pos += 3;
                } else {
                    pos++;
                }

                int k = 0;
                // Counts how many of this entry's codes agree with the remaining input, stopping
                // at the end of either; e.g. 3 input codes with ci 1 against a 4-code entry
                // compare at most 2.
                int match_len = Math.min(code_size - ci, codes.length);
                for (; k < match_len; k++) {
                    if (input[ci + k] == codes[k] || input[ci + k] == WILDCARD_CODE) {
                    } else {
                        break;
                    }
                }

                // The input ends inside or exactly at the end of this entry.
                if (k + ci == code_size) {
                    int score_boost = (k == codes.length) ? 0x0100 : 0; //boost exact key length during searching

                    // Exact-length words score at least 256, which is above the 253 (127 + 126)
                    // that any other word can reach.
                    int n_word = getTerminalWordCount(flag);
                    if (n_word > 0) {
                        for (int w = 0; w < n_word; w++) {
                            mTmpChar[0] = (char) (((mDict[pos] & 0xff) << 8) + (mDict[pos + 1] & 0xff));
                            pos += 2;

                            // The high bit of the frequency byte marks an extended character;
                            // hidden words are still stepped over so pos stays aligned.
                            boolean isExtended = ((mDict[pos] & 0x80) != 0);
                            int freq = (mDict[pos++] & 0x7f);
                            if (mShowExtended || !isExtended) {
                                addWord(mTmpChar, freq + score_boost);
                            }
                        }
                    }
                    if (addr >= 0) {
                        // Depth limit from the non-wildcard length: 2 codes give 5 levels, 5 codes
                        // give 12, and 7 or more give -1, meaning unlimited.
                        int query_length = code_size - n_wildcard;
                        int maxLevel;
                        if (query_length <= 3) {
                            maxLevel = 1 + query_length * 2;
                        } else if (query_length <= 6) {
                            maxLevel = 2 + query_length * 2;
                        } else {
                            maxLevel = -1;
                        }

                        getWordRec(addr, maxLevel);

                        // If a bounded search found nothing and no wildcard was counted, searches
                        // the whole subtree again without a limit.
                        if (maxLevel != -1 && n_wildcard == 0 && mWordFreqs.getSize() == 0) {
                            getWordRec(addr, -1);
                        }
                    }
                } else {
                    // All of this entry's codes matched but input remains, so the search continues
                    // in the child node.
                    if (k == codes.length && addr >= 0) {
                        getFromDict(input, code_size, ci + k, addr, n_wildcard);
                    }

                    int n_word = getTerminalWordCount(flag);
                    if (n_word > 0) {
                        // Skips this entry's words (3 bytes each) so pos lands on the next entry.
                        pos += n_word * 3;
                    }
                }

                // A fixed code explores only the first entry whose first code equals it; a
                // wildcard keeps trying the remaining entries.
                if (cur_code != WILDCARD_CODE) {
                    break;
                }

            } else {
                // For a non-matching entry, skips its codes, its flag and optional address, and
                // then its words.
                pos += n_code;
                byte flag = (byte) (mDict[pos] & 0xff);

                if (hasChildren(flag)) {
                    pos += 3;
                } else {
                    pos++;
                }

                int n_word = getTerminalWordCount(flag);
                if (n_word > 0) {
                    pos += n_word * 3;
                }
            }
        }
    }

    /**
     * Adds each entry's words at their stored frequency with no exact-length boost, then descends.
     * maxLevel 1 stops at this node, 3 covers this node and two levels below, and a negative value
     * never stops.
     */
    private void getWordRec(int pos, int maxLevel) {
        int n_node = mDict[pos++] & 0xff;

        for (int i = 0; i < n_node; i++) {
            int n_code = mDict[pos++] & 0xff;
            pos += n_code;

            byte flag = (byte) (mDict[pos] & 0xff);
            int addr = -1;

            if (hasChildren(flag)) {
                addr = ((mDict[pos] & 0xff) << 16)
                        + ((mDict[pos + 1] & 0xff) << 8)
                        + (mDict[pos + 2] & 0xff) & ADDRESS_MASK;
                pos += 3;
            } else {
                pos++;
            }

            int n_word = getTerminalWordCount(flag);
            if (n_word > 0) {
                for (int w = 0; w < n_word; w++) {
                    mTmpChar[0] = (char) (((mDict[pos] & 0xff) << 8) + (mDict[pos + 1] & 0xff));
                    pos += 2;
                    boolean isExtended = ((mDict[pos] & 0x80) != 0);
                    int freq = mDict[pos++] & 0x7f;
                    if (mShowExtended || !isExtended) {
                        addWord(mTmpChar, freq);
                    }
                }
            }
            if (addr >= 0 && (maxLevel < 0 || maxLevel > 1)) {
                getWordRec(addr, maxLevel - 1);
            }
        }
    }

    private void addWord(char[] tmpChar, int freq) {
        // With user ordering, a base of 50 and a user count of 5 (capped to 3) score 50 + 3 * 42 =
        // 176.
        if (Settings.isUserFreqOrdering()) {
            int userFreq = Math.min(mChineseUserCharDictionary.get(tmpChar[0]), 3);
            mWordFreqs.add(tmpChar, freq + (userFreq * USER_FREQ_RATE));
        } else {
            mWordFreqs.add(tmpChar, freq);
        }
    }

    private int getTerminalWordCount(byte flag) {
        return ((flag & FLAG_TERMINAL_WORD_COUNT_MASK) >> 4);
    }

    private boolean hasChildren(byte flag) {
        return (flag & FLAG_ADDRESS_MASK) != 0;
    }
}
