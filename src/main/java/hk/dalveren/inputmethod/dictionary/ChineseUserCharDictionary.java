/*
 * Keeps a usage count per character in an LRUMap, capped at MAX_FREQ, and loads it from and saves
 * it to a private app file as a serialized char[][] of character and count pairs. The constructor
 * loads any saved data and then clears the changed flag. add raises a count and marks the map
 * changed. persist writes only after such a change, then clears the flag. get reports 0 for a
 * character with no entry.
 */
package hk.dalveren.inputmethod.dictionary;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class ChineseUserCharDictionary {
  private static final String PERSIST_FILE_NAME = "chi_user_char.data";
  private static final String LOG_TAG = "ChineseUserCharDictionary";
  private static final int MAX_FREQ = 10;
  private final Context mContext;
  private final LRUMap<Character, Character> mCharFreqMap;
  private boolean mIsChanged;

  public ChineseUserCharDictionary(Context context, int size) {
    mContext = context;

    // Creates a LRUMap with the desired size
    int cap = (int)Math.ceil((size/.75f));
    mCharFreqMap = new LRUMap<Character, Character>(cap, .75f);
    readFromUserData();
    mIsChanged = false;
  }

  private void readFromUserData() {
    char[][] buf;
    // Both streams are closed however the read ends.
    try (FileInputStream file = mContext.openFileInput(PERSIST_FILE_NAME);
        ObjectInputStream in = new ObjectInputStream(file)) {
      // The file must hold a char[][] whose rows each carry a character at index 0 and its count
      // at index 1.
      buf = (char[][])in.readObject();
      for (int i = 0; i < buf.length; i++) {
        mCharFreqMap.put(buf[i][0], buf[i][1]);
      }
    } catch (FileNotFoundException e) {
      // no saved data yet
    } catch (IOException e) {
      Log.e(LOG_TAG, "error reading " + PERSIST_FILE_NAME + " " + e.getMessage());
    } catch (ClassNotFoundException e) {
      Log.e(LOG_TAG, "error reading " + PERSIST_FILE_NAME + " " + e.getMessage());
    }
  }

  public void persist() {
    if (!mIsChanged)
      return;
    char[][] buf = new char[mCharFreqMap.size()][];
    Character val;
    Character key;
    int i = 0;
    for (Map.Entry<Character, Character> entry: mCharFreqMap.entrySet()) {
      key = entry.getKey();
      val = entry.getValue();
      // Each row is a two-char pair, so the count is stored as a char.
      buf[i] = new char[2];
      buf[i][0] = key;
      buf[i][1] = val;
      i++;
    }

    try (FileOutputStream file = mContext.openFileOutput(PERSIST_FILE_NAME, Context.MODE_PRIVATE);
        ObjectOutputStream out = new ObjectOutputStream(file)) {
      out.writeObject(buf);
    } catch (IOException e) {
      Log.e(LOG_TAG, "error writing " + PERSIST_FILE_NAME + " " + e.getMessage());
    }
    mIsChanged = false;
  }
  
  public void add(char key) {
    Character val = mCharFreqMap.get(key);
    if (val == null) {
      // A character seen for the first time starts at a count of 1.
      mCharFreqMap.put(key, (char)1);
    } else {
      mCharFreqMap.remove(key);
      // Counts stop at MAX_FREQ: a stored 10 stays 10, while a stored 3 becomes 4.
      int newVal = Math.min(MAX_FREQ, val+1);
      mCharFreqMap.put(key, (char)newVal);
    }
    mIsChanged = true;
  }

  public int get(char key) {
    Character r = mCharFreqMap.get(key);
    return ((r == null) ? 0 : r);
  }
}
