/*
 * Holds an image url and a thumbnail url; only url has a getter.
 */
package de.garvatia.cui.bean;

import androidx.annotation.Keep;

@Keep
public class ResponseHolderImage {

    public String url;

    public String thumbnailUrl;

    public String getUrl() {
        return url;
    }
}
