/*
 * Pairs an intent name with its score.
 */
package de.garvatia.cui.bean;

import androidx.annotation.Keep;

@Keep
public class ResponseIntent {

    public String intent;
    public float score;

    public String getIntent() {
        return intent;
    }

    public float getScore() {
        return score;
    }
}
