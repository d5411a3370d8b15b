package app.ui.listener;

/**
 * Callback of the speech recognizer (app.voice.VoiceRecognizer): start and end of listening,
 * errors, partial and final text, and the input level.
 */
public interface Selectable {

    void onListeningStarted();

    void onListeningFinished();

    void onError();

    void onPartialResult(String text);

    void onTextRecorded(String text);

    void onLevelChanged(float factor);
}
