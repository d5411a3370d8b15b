package de.garvatia.gtk.data.pib;

import androidx.annotation.Keep;

/**
 * POJO class for each model / folder group fetched from the PIB
 * Each package group has several packages
 */
@SuppressWarnings("unused")
@Keep
public class PibDownloadModel {

	/**
	 * All available package data that belongs to one model-label
	 * See {@link PibDownloadModelPackage} for all available PIB fields
	 */
	public PibDownloadModelPackage[] downloads = new PibDownloadModelPackage[0];
	/** The title of the model group tile */
	public String tileTitle;
	/** The video of the model group tile */
	public String tileVideo;

	/**
	 * Starts as an empty array, never null, unless a null value is assigned to it.
	 */
	public PibDownloadModelPackage[] getPackages() {
		return downloads;
	}

	/**
	 * Null when no tile title is supplied.
	 */
	public String getTileTitle() {
		return tileTitle;
	}
}
