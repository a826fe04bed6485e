/*
 * Each check compares class and variation together after masking off the flag bits. Because of
 * this, a variation value only counts inside its own class, and extra flags on the field do not
 * change the result.
 */
package hk.dalveren.inputmethod.compat;

import android.text.InputType;

/**
 * Input type checks for password and email fields.
 */
public class InputTypeCompatUtils {
    private static final int TEXT_PASSWORD = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final int TEXT_VISIBLE_PASSWORD = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    private static final int TEXT_WEB_PASSWORD = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
    private static final int NUMBER_PASSWORD = InputType.TYPE_CLASS_NUMBER
            | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

    /**
     * Drops flag bits such as the multi-line or no-suggestion flags.
     */
    private static int classAndVariation(int inputType) {
        return inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
    }

    public static boolean isPasswordInputType(int inputType) {
        final int variation = classAndVariation(inputType);
        // Visible passwords are left out here and have their own check below.
        return variation == TEXT_PASSWORD || variation == TEXT_WEB_PASSWORD
                || variation == NUMBER_PASSWORD;
    }

    public static boolean isVisiblePasswordInputType(int inputType) {
        return classAndVariation(inputType) == TEXT_VISIBLE_PASSWORD;
    }

    /**
     * Takes the variation alone (inputType masked with TYPE_MASK_VARIATION).
     */
    public static boolean isEmailVariation(int variation) {
        // The class bits must already be masked off: TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_EMAIL_ADDRESS is 0x21, which does not equal 0x20.
        return variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
    }
}
