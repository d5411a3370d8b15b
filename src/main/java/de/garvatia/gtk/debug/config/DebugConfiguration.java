/*
 * Holds debug PIB groups as an array, stored and returned without copying.
 */
package de.garvatia.gtk.debug.config;

import androidx.annotation.Keep;

@Keep
public class DebugConfiguration {
	public PibGroup pibGroups[];

	public PibGroup[] getPibGroups() {
		return pibGroups;
	}

	public void setPibGroups(PibGroup pibGroups[]) {
		this.pibGroups = pibGroups;
	}

}
