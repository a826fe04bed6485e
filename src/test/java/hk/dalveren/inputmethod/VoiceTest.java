/*
 * Covers voice input: which keyboards carry the voice key for each voice_mode, and how results
 * from Robolectric's speech recognizer become composing text. listening() types hi and then
 * presses the voice key. results() hands a result bundle to the latest recognizer and then calls
 * host.idle(). status() tells whether the recognition view is showing by checking its cancel
 * button.
 */
package hk.dalveren.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private static Host listening() {
        // voice_mode=0 puts the voice key on the qwerty keyboard, as the table below expects, so
        // {-102} can be pressed right after hi.
        Host host = new Host(InputType.TYPE_CLASS_TEXT, "voice_mode=0");
        host.type("hi{-102}");
        return host;
    }

    /** The recognition status view, when it is the one shown. */
    private static View status(Host host) {
        // Looks the button up in the whole IME window and returns it only while it is shown, so a
        // view that exists but is hidden gives null.
        View cancel = host.ime.getWindow().findViewById(R.id.button);
        return (cancel != null && cancel.isShown()) ? cancel : null;
    }

    private static void results(Host host, String... words) {
        Bundle bundle = new Bundle();
        // Words are given in rank order, and a call with no words passes an empty list.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(List.of(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(bundle);
        host.idle();
    }

    @Test
    public void voiceModeChoosesTheKeyboardsWithTheVoiceKey() {
        String[] modes = { "0", "1", "2" };
        // Rows are modes 0, 1 and 2; columns are qwerty, Chinese after {-8} and symbols after
        // {-2}. Mode 0 has the key on qwerty and Chinese, mode 1 only on symbols, and mode 2
        // nowhere.
        boolean[][] shown = { { true, true, false }, { false, false, true }, { false, false, false } };
        for (int i = 0; i < modes.length; i++) {
            Host host = new Host(InputType.TYPE_CLASS_TEXT, "voice_mode=" + modes[i], "show_language_key=true");
            assertEquals("qwerty, mode " + modes[i], shown[i][0], host.hasKey(-102));
            host.type("{-8}");
            assertEquals("Chinese, mode " + modes[i], shown[i][1], host.hasKey(-102));
            host.type("{-2}");
            assertEquals("symbols, mode " + modes[i], shown[i][2], host.hasKey(-102));
        }
    }

    @Test
    public void recognisedTextIsAppendedAsComposingText() {
        Host host = listening();
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
        assertNotNull("recognition view shown", status(host));
        results(host, "hello world", "hello word");
        // The first result is added after hi as composing text with a leading space, and all
        // results become the candidates in their given order.
        assertEquals("hi[ hello world]", host.marked());
        assertEquals(List.of("hello world", "hello word"), host.words());
        assertNull("keyboard back", status(host));
        assertTrue(host.ime.getInputView().isShown());
    }

    @Test
    public void deleteRevertsTheVoiceTextAndTypingKeepsIt() {
        Host host = listening();
        results(host, "hello world");
        // A delete right after the results removes the whole voice text and leaves hi, while
        // typing a space and x instead keeps that text and starts a new composing x.
        host.type("{-5}");
        assertEquals("hi", host.marked());
        host = listening();
        results(host, "hello world");
        host.type(" x");
        assertEquals("hi hello world [x]", host.marked());
    }

    @Test
    public void cancellingStopsListeningAndDropsLateResults() {
        Host host = listening();
        // The test cancels first with the button and then by hiding the window; either way, a
        // result that arrives later leaves hi unchanged.
        status(host).performClick();
        host.idle();
        assertNull(status(host));
        results(host, "hello world");
        assertEquals("hi", host.text());

        host = listening();
        host.ime.hideWindow();
        host.idle();
        results(host, "hello world");
        assertEquals("hi", host.text());
        assertFalse(host.marked().contains("hello"));
    }

    @Test
    public void noResultsLeaveTheText() {
        Host host = listening();
        results(host);
        assertEquals("hi", host.text());
        assertNull(status(host));
    }
}
