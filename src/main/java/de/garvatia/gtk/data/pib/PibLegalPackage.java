/*
 * Describes a legal package by download URL, integer version, and a SHA-256 string returned by
 * getHash.
 */
package de.garvatia.gtk.data.pib;

import androidx.annotation.Keep;

@SuppressWarnings("unused")
@Keep
public class PibLegalPackage {
	public String packageURL;
	public int version;
	public String sha256;

	public String getPackageURL() {
		return packageURL;
	}
	public int getVersion() {
		return version;
	}
	public String getHash() {
		return sha256;
	}
}
