/*
 * Plain data holder whose public fields are filled directly and read back through getters; the
 * duration is a whole-number int, and no field is validated.
 */
package de.garvatia.cui.bean;

import androidx.annotation.Keep;

/**
 * A video of a response: title, duration in seconds, the stream url and its thumbnail.
 */
@Keep
public class ResponseHolderVideo {

    public String title;

    public int duration;

    public String videoUrl;

    public String thumbnailUrl;

    public String getTitle() {
        return title;
    }

    public int getDuration() {
        return duration;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
