package hk.dalveren.inputmethod.dictionary;

import java.text.Normalizer;

/**
 * Letters without their accents.
 */
public class BaseChars {
    /**
     * Lower case with any accent dropped: 'É' gives 'e'.
     */
    public static char toLowerCase(char c) {
        // NFD puts the base letter first and the accent after it, so 'É' gives 'E' and then 'e'.
        // Below 0x80 there is nothing to split.
        if (c >= 0x80) {
            String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
            if (base.length() > 0)
                c = base.charAt(0);
        }
        return Character.toLowerCase(c);
    }
}
