package app.voice;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

/**
 * Speech output over the platform TextToSpeech. initCallback runs when the engine fails to start,
 * languageCallback when it can't speak the locale.
 */
public class TextSpeaker implements TextToSpeech.OnInitListener {

    public final Locale locale;
    public final TextToSpeech textToSpeech;
    public Runnable initCallback;
    public Runnable languageCallback;

    public TextSpeaker(Context context, Locale locale) {
        this.locale = locale;
        textToSpeech = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            if (initCallback != null) {
                initCallback.run();
            }
            return;
        }
        final int result = textToSpeech.setLanguage(locale);
        if ((result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) && languageCallback != null) {
            languageCallback.run();
        }
    }

    public void setProgressListener(UtteranceProgressListener listener) {
        textToSpeech.setOnUtteranceProgressListener(listener);
    }

    public void speak(String text, String utteranceId) {
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }

    public void stop() {
        textToSpeech.stop();
    }

    public void shutdown() {
        textToSpeech.shutdown();
    }
}
