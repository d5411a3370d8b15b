package de.garvatia.gtk.data.manifest;

import androidx.annotation.Keep;

/**
 * POJO class corresponding to a fragment of a package manifest
 */
@SuppressWarnings("unused")
@Keep
public class Manifest {

	/** The name of the embedded movie file */
	public String videoMain;

	/** WKD code of the model */
	public String wkd;
	/** Model year of the model */
	public String modelYear;
	/** Full name of the model */
	public String modelName;
	/** Short variant of the full model name */
	public String displayModel;
	/** Language of the package */
    public String language;
	/** Full language name of the package */
    public String languageFull;
	/** ID of the package */
    public String packageCode;
	/** Name of the package */
    public String name;
	/** The version of the content which this manifest describes */
    public int x3version;

	/** The consecutive movie chapters that form the full movie */
    public ManifestMovieChapter movieChapters[];

	/**
	 * Returns the array itself, so changes by the caller show up in this manifest; null when the
	 * manifest has no chapter list.
	 */
	public ManifestMovieChapter[] getMovieChapters() {
		return movieChapters;
	}

    /** The movie clips, listed by groups, and every group by chapters */
    public ManifestMovieClip movieClipList[];

	/**
	 * Returns the array itself; null when the manifest has no clip list, which hasClipList
	 * reports.
	 */
	public ManifestMovieClip[] getMovieClipList() {
		return movieClipList;
	}

	/**
	 * Returns x3version, the content version of the package.
	 */
	public int getVersion() {
		return x3version;
	}

	public String getVideoMain() {
		return videoMain;
	}

	public String getName() {
		return name;
	}

	/** The content components forming this package */
	public ManifestComponent components[];

	public ManifestComponent[] getComponents() {
		return components;
	}

	/**
	 * True whenever the chapter array is present, even if it is empty.
	 */
	public boolean hasFullMovie() {
		return movieChapters != null;
	}

	/**
	 * True whenever the clip array is present, even if it is empty.
	 */
	public boolean hasClipList() {
		return movieClipList != null;
	}
}
