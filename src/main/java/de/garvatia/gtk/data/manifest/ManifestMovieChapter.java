package de.garvatia.gtk.data.manifest;

import androidx.annotation.Keep;

/**
 * POJO-Class corresponding to elements in the "movieChapters" section of the manifest file
 * @see Manifest
 * @see ManifestComponent
 * @see ManifestMovieClip
 */
@SuppressWarnings("unused")
@Keep
public class ManifestMovieChapter {
	/** The start of the movie chapter */
	public double start;
	/** The duration of the movie chapter */
	public double duration;
	/** The reference target of the movie chapter */
	public String target;
	/** The number of the movie chapter */
	public int number;
	/** The title that identifies the movie chapter */
	public String title;

	/**
	 * Has no getter and no comment; read it straight from the field.
	 */
	public String cluster;
	public String cluster2;

	/**
	 * Returned as a double; the code does not state the unit.
	 */
	public double getStart() {
		return start;
	}

	public double getDuration() {
		return duration;
	}

	public String getTarget() {
		return target;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Stays 0 when the field is absent from the source.
	 */
	public int getNumber() {
		return number;
	}
}
