package hk.dalveren.inputmethod;

import java.util.List;

/**
 * The word being composed from key presses, with the words it suggests.
 */
public interface WordComposer {
    int size();

    /**
     * keyCodes may be null, as for keys sent by a long press.
     */
    void add(int primaryCode, int[] keyCodes);

    void deleteLast();

    void reset();

    List<String> getPreferredWords();

    String getPreferredWord();

    String getTypedWord();
}
