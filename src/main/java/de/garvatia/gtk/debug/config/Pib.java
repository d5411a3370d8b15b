/*
 * Plain data holder for one debug configuration entry: four public strings, each read through a
 * getter, never validated, so any of them may be null.
 */
package de.garvatia.gtk.debug.config;

import androidx.annotation.Keep;

/**
 * One PIB entry of the debug configuration: where it is, what it is, and its language.
 */
@Keep
public class Pib {
	public String language;
	public String title;
	public String url;
	public String description;

	public String getLanguage() {
		return language;
	}
	public String getTitle() {
		return title;
	}
	public String getUrl() {
		return url;
	}
	public String getDescription() {
		return description;
	}
}
