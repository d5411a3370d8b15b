/*
 * Groups Pib entries under a title; Pib has no import, so it comes from this package.
 */
package de.garvatia.gtk.debug.config;

import androidx.annotation.Keep;

@Keep
public class PibGroup {
	public Pib pibs[];
	public String title;

	public Pib[] getPibs() {
		return pibs;
	}
	public String getTitle() {
		return title;
	}

	public void setPibs(Pib pibs[]) {
		this.pibs = pibs;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
