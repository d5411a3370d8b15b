/*
 * Models a marketing clip as a downloadable content item, adding its video URI and length in
 * seconds. The constructor derives a minutes:seconds label once.
 */
package de.garvatia.gtk.data.marketingclips;

import androidx.annotation.Keep;

import app.download.model.ContentItem;

import java.net.URI;

/**
 * POJO class for a marketing clip
 */
@SuppressWarnings("unused")
@Keep
public class MarketingVideoClip extends ContentItem {
	public URI videoUri;
	public int duration;
	public String convertedDuration;


	public MarketingVideoClip(String id, String displayTitle, long displaySize, URI contentUri, URI videoUri, int duration) {
		super(id, displayTitle, displaySize, contentUri);

		this.videoUri = videoUri;
		this.duration = duration;

		String sec = String.valueOf(duration % 60);
		if (sec.length() == 1) { //if duration in seconds is < 10: 5 -> 05 -> Format display to 1:05
			sec = "0" + sec;
		}
		// Whole minutes are not padded or capped at hours, so 125 gives "2:05" and 3725 gives
		// "62:05". The label is only built here, so later writes to the public duration field
		// leave it unchanged.
		convertedDuration = duration / 60 + ":" + sec;
	}

	public URI getVideoUri() {
		return videoUri;
	}

	public int getDuration() {
		return duration;
	}

	public String getConvertedDuration() {
		return convertedDuration;
	}
}
