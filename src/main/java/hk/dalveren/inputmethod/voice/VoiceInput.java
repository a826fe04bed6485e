/*
 * Drives speech recognition for the keyboard. startListening lazily creates one SpeechRecognizer,
 * registers this object as its listener and sends a free-form request. The recognizer's callbacks
 * then move the status text from initializing to listening to working. mListening is the shared
 * flag: cancel, onError and onResults each clear it, and onError and onResults return early once
 * it is clear, so results or errors arriving after a cancel or an earlier outcome are dropped.
 * getView must run before any callback writes mStatus, and startListening ensures that.
 */
package hk.dalveren.inputmethod.voice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import hk.dalveren.inputmethod.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Voice input over the platform's SpeechRecognizer; the recognition status view shows while it
 * listens, and the results go to the UiListener.
 */
public class VoiceInput extends VersionedVoiceInput implements RecognitionListener {
    private static final int MAX_RESULTS = 5;

    private final Context mContext;
    private final UiListener mUiListener;
    private View mView;
    private TextView mStatus;
    private SpeechRecognizer mRecognizer;
    private boolean mListening;

    public VoiceInput(Context context, UiListener uiListener) {
        mContext = context;
        mUiListener = uiListener;
    }

    @Override
    public View getView() {
        if (mView == null) {
            mView = LayoutInflater.from(mContext).inflate(R.layout.recognition_status, null);
            mStatus = (TextView) mView.findViewById(R.id.text);
            // The button on the status view ends the session through cancel, which also notifies
            // the UiListener.
            mView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cancel();
                }
            });
        }
        return mView;
    }

    @Override
    public void startListening(FieldContext context, boolean swipe, String language) {
        if (mRecognizer == null) {
            mRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
            mRecognizer.setRecognitionListener(this);
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, MAX_RESULTS);
        // The recognizer is told the field's own package when it is known, otherwise this app's
        // package.
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                context.mPackageName != null ? context.mPackageName : mContext.getPackageName());
        // Creates mStatus if needed before it is written here and in the callbacks.
        getView();
        mStatus.setText(R.string.voice_initializing);
        // Set before the request starts, because onResults and onError ignore events while the
        // flag is false.
        mListening = true;
        mRecognizer.startListening(intent);
    }

    @Override
    public void cancel() {
        mListening = false;
        if (mRecognizer != null)
            mRecognizer.cancel();
        mUiListener.onCancelVoice();
    }

    public void onReadyForSpeech(Bundle params) {
        mStatus.setText(R.string.voice_listening);
    }

    public void onBeginningOfSpeech() {
    }

    public void onRmsChanged(float rmsdB) {
    }

    public void onBufferReceived(byte[] buffer) {
    }

    public void onEndOfSpeech() {
        mStatus.setText(R.string.voice_working);
    }

    public void onError(int error) {
        if (!mListening)
            return;
        mListening = false;
        // ERROR_NO_MATCH gets its own message; every other error code shows the generic one.
        mStatus.setText(error == SpeechRecognizer.ERROR_NO_MATCH ? R.string.voice_no_match
                : R.string.voice_error);
        mUiListener.onCancelVoice();
    }

    public void onResults(Bundle results) {
        if (!mListening)
            return;
        mListening = false;
        List<String> candidates = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // A missing result list becomes an empty one, and the second argument is always an empty
        // map.
        mUiListener.onVoiceResults(candidates != null ? candidates : new ArrayList<String>(),
                new HashMap<String, List<CharSequence>>());
    }

    public void onPartialResults(Bundle partialResults) {
    }

    public void onEvent(int eventType, Bundle params) {
    }
}
