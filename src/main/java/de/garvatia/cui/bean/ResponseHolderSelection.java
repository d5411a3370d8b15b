/*
 * Plain data holder whose public fields are filled directly and read back through getters;
 * hasImage simply reports the image flag, and no field is checked for null.
 */
package de.garvatia.cui.bean;

import androidx.annotation.Keep;

/**
 * One selectable page of a response: title, subtitle, the page url and whether it comes with an
 * image.
 */
@Keep
public class ResponseHolderSelection {

    public String title;

    public String subtitle;

    public String url;

    public boolean image;

    public boolean hasImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }
}
