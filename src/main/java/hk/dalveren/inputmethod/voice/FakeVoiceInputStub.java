/*
 * A do-nothing voice input for platforms below FROYO: it has no view, and starting or cancelling
 * listening has no effect.
 */
package hk.dalveren.inputmethod.voice;

import android.view.View;

public class FakeVoiceInputStub extends VersionedVoiceInput {

    @Override
    public View getView() {
        return null;
    }

    @Override
    public void startListening(FieldContext context, boolean swipe, String locale) {
    }

    @Override
    public void cancel() {
    }
}
