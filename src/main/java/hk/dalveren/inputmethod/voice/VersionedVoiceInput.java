/*
 * Picks a voice input implementation by the platform's API level and defines the three operations
 * callers use on it. Callers obtain an instance through getInstance, then use getView,
 * startListening with a field context, swipe flag and locale, and cancel. The UiListener given to
 * getInstance is handed only to the real implementation; its two callbacks carry a cancel notice
 * or the recognized candidates with their alternatives.
 */
package hk.dalveren.inputmethod.voice;

import android.content.Context;
import android.os.Build;
import android.view.View;

import java.util.List;
import java.util.Map;

public abstract class VersionedVoiceInput {

    /**
     * Callback contract for voice results: candidates is the ranked list of recognized strings and
     * alternatives maps a string to its alternative spellings.
     */
    public static interface UiListener {
        public void onCancelVoice();
        public void onVoiceResults(List<String> candidates, Map<String, List<CharSequence>> alternatives);
    }

    public static VersionedVoiceInput getInstance(Context context, UiListener uiHandler) {
        VersionedVoiceInput inputView;
        // Build.VERSION.SDK is the API level as a string; below FROYO the stub is returned and
        // uiHandler is never called.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            inputView = new FakeVoiceInputStub();
        } else {
            inputView = new VoiceInput(context, uiHandler);
        }
        return inputView;
    }

    /**
     * Uses the same FROYO threshold as getInstance, so it is true exactly when getInstance returns
     * the real implementation rather than the stub.
     */
    public static boolean isVoiceInputPresent() {
      return (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO);
    }

    public abstract View getView();
    public abstract void startListening(FieldContext context, boolean swipe, String locale);
    public abstract void cancel();

}
