/*
 * Remembers up to three characters added under each key character, most recent first, in an LRUMap
 * that is loaded from and saved to a private app file. The file holds a serialized char[][] in
 * which each row is the key followed by its list. The constructor loads the file. add updates a
 * list and marks the map changed. persist writes only after such a change and then clears the
 * flag. get returns the stored list array itself.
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

public class ChineseUserDictionary {
  private static final String PERSIST_FILE_NAME = "chi_user.data";
  private static final String LOG_TAG = "ChineseUserDictionary";
  private final Context mContext;
  private final LRUMap<Character, char[]> mWordMap;
  private boolean mIsChanged;

  public ChineseUserDictionary(Context context, int size) {
    mContext = context;

    // Creates a LRUMap with the desired size
    int cap = (int)Math.ceil((size/.75f));
    mWordMap = new LRUMap<Character, char[]>(cap, .75f);
    readFromUserData();
    mIsChanged = false;
  }

  private void readFromUserData() {
    char[][] buf;
    // Both streams are closed however the read ends.
    try (FileInputStream file = mContext.openFileInput(PERSIST_FILE_NAME);
        ObjectInputStream in = new ObjectInputStream(file)) {
      buf = (char[][])in.readObject();
      for (int i = 0; i < buf.length; i++) {
        // Index 0 is the key, so it is dropped; rows written by persist have four chars, which
        // gives back a three-slot list.
        char[] ws = new char[buf[i].length-1]; 
        System.arraycopy(buf[i], 1, ws, 0, ws.length);
        mWordMap.put(buf[i][0], ws);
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
    char[][] buf = new char[mWordMap.size()][];
    char[] val;
    Character key;
    int i = 0;
    for (Map.Entry<Character, char[]> entry: mWordMap.entrySet()) {
      key = entry.getKey();
      val = entry.getValue();
      buf[i] = new char[val.length+1];
      buf[i][0] = key;
      System.arraycopy(val, 0, buf[i], 1, val.length);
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
  
  public void add(char key, char w) {
    char[] ws = mWordMap.get(key);
    if (ws == null) {
      // A fresh list has three slots that hold zero chars until they are filled.
      ws = new char[3];
    } else {
      //remove so the entry is re-inserted as most recent
      mWordMap.remove(key);
    }
    // The array is stored before addChar changes it; because the map holds that same array, the
    // change is still seen through the map.
    mWordMap.put(key, ws);
    addChar(ws, w);
    mIsChanged = true;
  }

  public char[] get(char key) {
    return mWordMap.get(key);
  }

  public int getEffectiveSize() {
    return mWordMap.mUseCapacity-1;
  }

  /**
   * Moves w to the front without making duplicates: with [a,b,c], adding b gives [b,a,c], adding d
   * gives [d,a,b], and adding a changes nothing.
   */
  private void addChar(char[] ws, char w) {
    if (ws[0] != w) {
      if (ws[1] == w) {
        //swap 1st and 2nd
        ws[1] = ws[0];
        ws[0] = w;
      } else {
        ws[2] = ws[1];
        ws[1] = ws[0];
        ws[0] = w;
      }
    }
  }
}
