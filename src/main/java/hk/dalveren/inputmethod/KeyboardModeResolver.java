/*
 * Integer codes for the normal, URL and email keyboard modes.
 */
package hk.dalveren.inputmethod;

public class KeyboardModeResolver {
    public static final int MODE_EMAIL = 3;
    public static final int MODE_NORMAL = 1;
    public static final int MODE_URL = 2;
}
