/*
 * Wraps the platform SpeechRecognizer for free-form dictation in one fixed locale and forwards its
 * events to the Selectable callback. startListening creates the recognizer on first use, registers
 * this object as its listener and starts a request with partial results on. The platform then
 * calls onRmsChanged, onPartialResults and finally onResults or onError. isListening is set on
 * start and cleared by stopListening, onResults and onError. The callback may be null, and every
 * event checks for that before calling it.
 */
package app.voice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import app.ui.listener.Selectable;

import java.util.List;
import java.util.Locale;

/**
 * Speech input over the platform SpeechRecognizer: reports partial text, the input level and the
 * final text to its callback.
 */
public class VoiceRecognizer implements RecognitionListener {

    public final Context context;
    public final Locale locale;
    /**
     * Created by the first startListening and reused by later calls; it stays null until then, and
     * stopListening tolerates that.
     */
    public SpeechRecognizer speechRecognizer;
    public Selectable callback;
    public boolean isListening = false;

    public VoiceRecognizer(Context context, Locale locale) {
        this.context = context;
        this.locale = locale;
    }

    public void startListening() {
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
            speechRecognizer.setRecognitionListener(this);
        }
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        isListening = true;
        speechRecognizer.startListening(intent);
        if (callback != null) {
            callback.onListeningStarted();
        }
    }

    /**
     * With cancel the recognition is dropped; without it the recognizer stops listening and still
     * delivers what it heard.
     */
    public void stopListening(boolean cancel) {
        isListening = false;
        if (speechRecognizer != null) {
            if (cancel) {
                speechRecognizer.cancel();
            } else {
                speechRecognizer.stopListening();
            }
        }
        // Only the cancel path reports onListeningFinished here; after a plain stop, that report
        // comes later from onResults together with the final text.
        if (cancel && callback != null) {
            callback.onListeningFinished();
        }
    }

    public static String firstResult(Bundle results) {
        final List<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // A missing or empty result list gives the empty string, so callbacks never receive null
        // text; otherwise the first entry is used.
        return texts == null || texts.isEmpty() ? "" : texts.get(0);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        if (callback != null) {
            callback.onLevelChanged(rmsdB);
        }
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int error) {
        isListening = false;
        if (callback != null) {
            callback.onError();
        }
    }

    @Override
    public void onResults(Bundle results) {
        isListening = false;
        if (callback != null) {
            // Finished is reported before the text, so the callback sees listening end and then
            // receives the final text.
            callback.onListeningFinished();
            callback.onTextRecorded(firstResult(results));
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        if (callback != null) {
            // Partial results use the same first-entry rule, so an update without text arrives as
            // an empty string.
            callback.onPartialResult(firstResult(partialResults));
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
