/*
 * Holds the speech part of a response: its type, the spoken text and a separate display text.
 */
package de.garvatia.cui.bean;

import androidx.annotation.Keep;

@Keep
public class ResponseHolderOutputSpeech {

    public String type;

    public String text;

    public String displayText;

    public String getDisplayText() {
        return displayText;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }
}
