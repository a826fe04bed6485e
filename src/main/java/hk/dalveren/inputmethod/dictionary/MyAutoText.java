/*
 * Adds the capital pronoun "I" to the suggestions when the typed word is exactly "i".
 */
package hk.dalveren.inputmethod.dictionary;

import java.util.List;

public class MyAutoText {

	public static void getSuggestion(String typedWord, List<String> suggestedWords) {
		if (typedWord.length() == 1 && typedWord.charAt(0) == 'i') {
			suggestedWords.add("I");
		}
	}

}
