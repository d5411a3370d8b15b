/*
 * Holds a notice attached to a model package: message, title and uid.
 */
package de.garvatia.gtk.data.pib;

import androidx.annotation.Keep;

@Keep
public class PibDownloadModelPackageNotice {

	public String message;
	public String title;
	public String uid;

}
