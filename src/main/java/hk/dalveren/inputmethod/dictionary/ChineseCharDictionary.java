/*
 * Base for character dictionaries that load data, release it and turn a typed key sequence into
 * candidate strings.
 */
package hk.dalveren.inputmethod.dictionary;

import java.util.List;

public abstract class ChineseCharDictionary {
  public abstract void loadDictionary() throws Exception;
  public abstract void close();
  public abstract List<String> getWords(char[] chars, int size);
  public List<String> getWordsFuzzy(int[][] chars, int size) {
    return null;
  }
}
