/*
 * Typing h, i and a space on a plain text field must commit exactly "hi " to the field.
 */
package hk.dalveren.inputmethod;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypingTest {
    @Test
    public void keysTouchedOnTheKeyboardViewLandInTheField() {
        Host host = new Host(Host.inputType("text"));
        host.type("hi ");
        assertEquals("hi ", host.text());
    }
}
