/*
 * Looks up Chinese characters by Zhuyin codes in a byte-packed trie that is read whole from an app
 * asset; a second asset is also loaded when the cache option is set. getWords delegates to
 * getFromDict, which follows one single-code entry per input code. At the last code it adds that
 * entry's characters, each with a fixed boost, to a shared candidate queue built with a bound of
 * 150. getWordRec collects a whole subtree without that boost.
 */
package hk.dalveren.inputmethod.dictionary;

import android.content.Context;
import android.util.Log;

import hk.dalveren.inputmethod.utils.BoundedPriorityQueue3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * An object to provide word suggestions.
 */
public class ZhuyinDictionary extends ChineseCharDictionary {
    private static final String LOG_TAG = "ZhuyinDictionary";
    private static final String DICT_FILE = "zhuyin.bin";
    private static final String CACHE_DICT_FILE = "zhuyinC.bin";
    private static final int MAX_CANDIDATES = 150;
    /**
     * Flag byte layout: 0x80 marks stored words, 0x40 marks a child address, and the low six bits
     * are the top of a 22-bit address formed together with the next two bytes.
     */
    private static final int FLAG_TERMINAL_MASK = 0x80;
    private static final int FLAG_ADDRESS_MASK = 0x40;
    private static final int ADDRESS_MASK = 0x003fffff;
    private byte[] mDict;
    /**
     * Loaded only when useCache is set.
     */
    private byte[] mCacheDict;
    private Context mContext;
    private BoundedPriorityQueue3 mWordFreqs;
    private boolean mUseCache;
    /**
     * One-character buffer reused for every candidate passed to the queue.
     */
    private char[] mTmpChar;

    public ZhuyinDictionary(Context context, boolean useCache) {
        mContext = context;
        mUseCache = useCache;
        mWordFreqs = new BoundedPriorityQueue3(MAX_CANDIDATES);
        mTmpChar = new char[1];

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

        if (mUseCache) {
            mCacheDict = openDictionary(CACHE_DICT_FILE);
            Log.d(LOG_TAG, "cache dictionary size " + mCacheDict.length);
        }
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
        // Drops only the main trie; lookups read it directly, so loadDictionary has to run again
        // first.
        mDict = null;
    }

    @Override
    public List<String> getWords(char[] input, int code_size) {
        return getFromDict(input, code_size);
    }

    /**
     * Walks one trie level per input code. Returns null if a code before the last matches no entry
     * or an entry that has no children.
     */
    private List<String> getFromDict(char[] input, int code_size) {
        // The shared queue is cleared on each lookup; with code_size 0 the loop does not run and
        // the empty list is returned.
        mWordFreqs.clear();

        int pos = 0;

        for (int i = 0; i < code_size; i++) {
            char cur_code = input[i];
            int n_node = mDict[pos++] & 0xff;

            int k;
            for (k = 0; k < n_node; k++) {
                char code = (char) (mDict[pos++] & 0xff);
                // the child address spans the flag byte and the two bytes after it
                byte flag = (byte) (mDict[pos] & 0xff);

                if (cur_code == code) {
                    // Before the last code the child address replaces pos entirely, so the next
                    // pass reads the child node's count byte.
                    if (i < code_size - 1) {
                        if (hasChildren(flag)) {
                            pos = ((mDict[pos] & 0xff) << 16)
                                    + ((mDict[pos + 1] & 0xff) << 8)
                                    + (mDict[pos + 2] & 0xff) & ADDRESS_MASK;
                        } else {
                            return null;
                        }
                    } else {
                        // At the last code, steps over the flag and any address to reach the word
                        // count byte.
                        if (hasChildren(flag)) {
                            pos += 3;
                        } else {
                            pos++;
                        }
                        if (isTerminal(flag)) {
                            int n_word = mDict[pos++] & 0xff;

                            for (int w = 0; w < n_word; w++) {
                                mTmpChar[0] = (char) (((mDict[pos] & 0xff) << 8) + (mDict[pos + 1] & 0xff));
                                pos += 2;

                                // A stored frequency of 0 to 255 becomes 255 to 510.
                                int freq = mDict[pos++] & 0xff;
                                freq += 255; //boost exact zhuyin search
                                mWordFreqs.add(mTmpChar, freq);
                            }
                        }
                    }
                    // Stops scanning this node after the first matching entry.
                    break;
                } else {
                    // Skips a non-matching entry: the flag, two address bytes if present, then the
                    // count byte and 3 bytes per word; e.g. 2 words with children advance pos by 3
                    // + 1 + 6.
                    if (hasChildren(flag)) {
                        pos += 3;
                    } else {
                        pos++;
                    }
                    if (isTerminal(flag)) {
                        int n_word = mDict[pos++] & 0xff;
                        pos += n_word * 3;
                    }
                }
            }
            // No entry matched before the last code: no reading starts with these codes.
            if (k >= n_node && i < code_size - 1)
                return null;
        }

        // A last code that matches no entry falls through to here and yields the empty list rather
        // than null.
        return mWordFreqs.getWordList();
    }

    /**
     * Depth-first walk that adds every word in the node at pos and in all nodes below it at the
     * stored frequency without the exact-match boost; there is no depth limit, unlike the stroke
     * walk.
     */
    private void getWordRec(int pos) {
        int n_node = mDict[pos++] & 0xff;

        for (int i = 0; i < n_node; i++) {
            char code = (char) (mDict[pos++] & 0xff);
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

            if (isTerminal(flag)) {
                int n_word = mDict[pos++] & 0xff;
                for (int w = 0; w < n_word; w++) {
                    mTmpChar[0] = (char) (((mDict[pos] & 0xff) << 8) + (mDict[pos + 1] & 0xff));
                    pos += 2;

                    int freq = mDict[pos++] & 0xff;
                    mWordFreqs.add(mTmpChar, freq);
                }
            }

            if (addr >= 0) {
                getWordRec(addr);
            }
        }
    }

    private boolean isTerminal(byte flag) {
        return (flag & FLAG_TERMINAL_MASK) != 0;
    }

    private boolean hasChildren(byte flag) {
        return (flag & FLAG_ADDRESS_MASK) != 0;
    }
}
