package hk.dalveren.inputmethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn -q test -Dtest=Example -Dkeys="hi " [-DinputType=text] [-Dprefs="key=value ..."]
 * types the keys on DalveRen's keyboard and prints the field and the candidate strip after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        String keys = System.getProperty("keys", "hi ");
        String prefs = System.getProperty("prefs", "").trim();
        Host host = new Host(Host.inputType(System.getProperty("inputType", "text")),
                prefs.isEmpty() ? new String[0] : prefs.split("[ ,]+"));
        for (int i = 0; i < keys.length(); i++) {
            // A {N} key is taken whole, so one line prints for each key pressed. Every '{' needs a
            // closing '}'.
            int end = keys.charAt(i) == '{' ? keys.indexOf('}', i) + 1 : i + 1;
            String key = keys.substring(i, end);
            host.type(key);
            System.out.println(key + "\tfield: " + host.marked() + "\tstrip: " + host.words());
            // The loop's increment then moves to the character after the key.
            i = end - 1;
        }
    }
}
