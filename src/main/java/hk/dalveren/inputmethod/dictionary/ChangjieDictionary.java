package hk.dalveren.inputmethod.dictionary;

import android.content.Context;
import android.util.Log;

import hk.dalveren.inputmethod.Settings;
import hk.dalveren.inputmethod.utils.BoundedPriorityQueue3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Changjie lookup over a trie held as one byte array loaded from an asset; on load failure mDict
 * stays null and getWords returns the queue's list after clear.
 */
public class ChangjieDictionary extends ChineseCharDictionary {
  private static final String DICT_FILE = "changjie.bin";
  private static final String LOG_TAG = "ChangjieDictionary";
  private static final int MAX_CANDIDATES = 64;
  private static final int USER_FREQ_RATE = 42; 
  private static final int FLAG_TERMINAL_MASK = 0x80;
  private static final int FLAG_ADDRESS_MASK = 0x40;
  private static final int ADDRESS_MASK = 0x3fffff;

  private byte[] mDict;
  private Context mContext;
  private boolean mShowExtended;
  private BoundedPriorityQueue3 mWordFreqs;
  private char[] mTmpChar;
  private ChineseUserCharDictionary mChineseUserCharDictionary;

  public ChangjieDictionary(Context context, 
      ChineseUserCharDictionary chineseUserCharDictionary,
      boolean showExtended) {
    mContext = context;
    mChineseUserCharDictionary = chineseUserCharDictionary;
    mWordFreqs = new BoundedPriorityQueue3(MAX_CANDIDATES);
    mTmpChar = new char[1];
    mShowExtended = showExtended;

    try {
      loadDictionary();
    } catch (Exception e) {
      Log.e(LOG_TAG,"Error loading dictionary " + DICT_FILE);
    }
  }

  @Override
  public void loadDictionary() throws Exception {
    mDict = openDictionary(DICT_FILE);
    Log.d(LOG_TAG,"dictionary size " + mDict.length);
  }

  private byte[] openDictionary(String file) throws IOException {
    InputStream in = mContext.getAssets().open(file);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    
    for (int count = in.read(buf); count > 0; count = in.read(buf)) {
      out.write(buf, 0, count);
    }

    in.close();
    return out.toByteArray();
  }
  
  @Override
  public void close() {
    mDict = null;
  }

  @Override
  public List<String> getWords(char[] chars, int size) {
    mWordFreqs.clear();
    if ((size > 0) && (mDict != null))
      getFromDict(chars, size);
    return mWordFreqs.getWordList();      
  }

  private void getFromDict(char[] chars, int size) {
    int pos = 0;
    for (int cur = 0; cur < size; cur++) {
      char curChar = chars[cur];
      int pos1 = pos + 1;
      // Node layout: a count byte, then per child a char byte, a 3-byte child address or a lone
      // flag byte, and an optional word list.
      int count = mDict[pos] & 0xff;
      int i;
      for (i = 0; i < count; i++) {
        //read the char
        char c = (char)(mDict[pos1++] & 0xff);
        //the flags share the first byte of the child address
        byte flagByte = (byte)(mDict[pos1] & 0xff);

        //if match
        if (curChar == c) {
          //if not last char, just find the next char
          if (cur < size-1) {
            // Only an exact prefix continues; a middle key with no children means no word can
            // match, so nothing is added.
            if (hasChildren(flagByte)) {
              //get the address of the for the next char
              pos = ((mDict[pos1++] & 0xff) << 16)
                  + ((mDict[pos1++] & 0xff) << 8)
                  + (mDict[pos1++] & 0xff)
                  & ADDRESS_MASK;
              break;
            } else {
              return;
            }
          }

          //now serach candidate for pruning
          int cpos = -1;
          if (hasChildren(flagByte)) {
            //get the address for the child
            cpos = ((mDict[pos1++] & 0xff) << 16)
                + ((mDict[pos1++] & 0xff) << 8)
                + (mDict[pos1++] & 0xff)
                & ADDRESS_MASK;
          } else {
            // No address: the flag byte stands alone, so skip just it.
            pos1 = pos1 + 1;
          }

          //get the candidates
          if (isTerminal(flagByte)) {
            // Each word entry is 3 bytes: a 2-byte char, then a byte whose top bit marks extended
            // and whose low 7 bits are the frequency.
            int wdCount = mDict[pos1++] & 0xff;
            for (int j = 0; j < wdCount; j++) {
              //read the index of the word
              mTmpChar[0] = (char)(((mDict[pos1++] & 0xff) << 8) + (mDict[pos1++] & 0xff));
              //read the extended flag
              boolean isExtended = ((mDict[pos1] & 0x80) != 0);
              //read the freq of the word
              int freq = mDict[pos1++] & 0x7f;
              // Exact matches get 256 added, so they always rank above prefix completions, whose
              // frequency is at most 127 (plus any user bonus).
              if (mShowExtended || (!isExtended))
                addWord(mTmpChar, freq+256);
            }
          }
          //if last char, search and prune candidate 
          if (cpos >= 0) {
            // Completions are searched to depth size*2, then further only while fewer than 10 have
            // been found; for 2 keys, depth 4.
            getWordRec(cpos, size*2, 10);
          }
          break;
        } else {
          //no match, skip to next frame
          if (hasChildren(flagByte)) {
            // Skipping a non-matching child must consume exactly the same bytes as reading it, or
            // every later child is misread.
            pos1 = pos1 + 3;
          } else {
            pos1 = pos1 + 1;
          }
          if (isTerminal(flagByte)) {
            int wdCount = mDict[pos1++] & 0xff;
            // Each word entry is 3 bytes, so skip wdCount*3.
            pos1 = pos1 + wdCount*3;
          }
        }
      }
      //no match: no code starts with the roots typed so far
      if (i >= count)
        return;
    }
  }

  /**
   * tofoundCandidate is passed by value, so each sibling subtree starts from the count left after
   * this node's words, not after earlier siblings' subtrees.
   */
  private void getWordRec(int pos, int maxLevel, int tofoundCandidate) {
    int pos1 = pos;
    int count = mDict[pos1++] & 0xff;
    for (int i = 0; i < count; i++) {
      //read the char
      char c = (char)(mDict[pos1++] & 0xff);
      //the flags share the first byte of the child address
      byte flagByte = (byte)(mDict[pos1] & 0xff);
      int cpos = -1;
      if (hasChildren(flagByte)) {
        //get the address for the child
        cpos = ((mDict[pos1++] & 0xff) << 16)
            + ((mDict[pos1++] & 0xff) << 8)
            + (mDict[pos1++] & 0xff)
            & ADDRESS_MASK;
      } else {
        pos1 = pos1 + 1;
      }
      //get the candidates
      if (isTerminal(flagByte)) {
        int wdCount = mDict[pos1++] & 0xff;
        for (int j = 0; j < wdCount; j++) {
          //read the index of the word
          mTmpChar[0] = (char)(((mDict[pos1++] & 0xff) << 8) + (mDict[pos1++] & 0xff));
          //read the extended flag
          boolean isExtended = ((mDict[pos1] & 0x80) != 0);
          //read the freq of the word
          int freq = mDict[pos1++] & 0x7f;
          if (mShowExtended || (!isExtended)) {
            addWord(mTmpChar, freq);
            tofoundCandidate--;
          }
        }
      }
      // Descend while depth remains, or past the depth limit until enough candidates are found.
      if ((cpos >= 0) && ((maxLevel > 1) || (tofoundCandidate > 0)))
        getWordRec(cpos, maxLevel-1, tofoundCandidate);
    }
  }

  private void addWord(char[] tmpChar, int freq) {
    if (Settings.isUserFreqOrdering()) {
      // User counts are capped at 3, so the user bonus is at most 126; frequency 5 used three
      // times scores 42*3+5 = 131.
      int v = Math.min(mChineseUserCharDictionary.get(tmpChar[0]), 3);
      mWordFreqs.add(tmpChar, USER_FREQ_RATE*v + freq);
    } else {
      mWordFreqs.add(tmpChar, freq);
    }
  }

  private boolean isTerminal(byte b) {
    return ((b & FLAG_TERMINAL_MASK) != 0);
  }

  private boolean hasChildren(byte b) {
    return ((b & FLAG_ADDRESS_MASK) != 0);
  }
}
