/*
 * Reads and writes English words through the platform's user dictionary provider. getWords pulls
 * every stored word, highest frequency first, and keeps the ones whose leading letters fit the
 * typed keys, as checked by matches. addWord inserts one word with no locale.
 */
package hk.dalveren.inputmethod.dictionary.user;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.UserDictionary.Words;

import hk.dalveren.inputmethod.dictionary.BaseChars;

import java.util.ArrayList;
import java.util.List;

/**
 * English words over the platform's user dictionary.
 */
public class UserDictionary {
    private static final String[] PROJECTION = { Words.WORD, Words.FREQUENCY };
    private final ContentResolver mResolver;

    public UserDictionary(Context context) {
        mResolver = context.getContentResolver();
    }

    /**
     * The words, most frequent first, whose first size letters each match one of the codes of the
     * key typed there.
     */
    public List<String> getWords(int[][] codes, int size) {
        List<String> words = new ArrayList<String>();
        // Every row is fetched and filtered in Java. Words are appended in cursor order, so the
        // descending sort is what puts the most frequent first.
        Cursor cursor = mResolver.query(Words.CONTENT_URI, PROJECTION, null, null,
                Words.FREQUENCY + " DESC");
        if (cursor == null)
            return words;
        try {
            while (cursor.moveToNext()) {
                String word = cursor.getString(0);
                if (word != null && matches(word, codes, size))
                    words.add(word);
            }
        } finally {
            cursor.close();
        }
        return words;
    }

    /**
     * codes[i] holds the codes allowed at position i, so codes needs at least size rows. A letter
     * passes if its accent-free lower case or the letter itself equals one of them: 'É' against
     * {'e'} passes. A null row rejects the word.
     */
    private static boolean matches(String word, int[][] codes, int size) {
        if (word.length() < size)
            return false;
        for (int i = 0; i < size; i++) {
            char c = BaseChars.toLowerCase(word.charAt(i));
            boolean found = false;
            for (int j = 0; codes[i] != null && j < codes[i].length && !found; j++) {
                found = codes[i][j] == c || codes[i][j] == word.charAt(i);
            }
            if (!found)
                return false;
        }
        return true;
    }

    public void addWord(String word, int frequency) {
        ContentValues values = new ContentValues();
        values.put(Words.WORD, word);
        values.put(Words.FREQUENCY, frequency);
        values.put(Words.LOCALE, (String) null);
        values.put(Words.APP_ID, 0);
        mResolver.insert(Words.CONTENT_URI, values);
    }
}
