package de.garvatia.gtk.data.pib;

import androidx.annotation.Keep;

/**
 * Main PIB entry that groups the major PIB parameters together.
 */
@Keep
public class Pib {
	/**
	 * Any field that is absent from the source stays null.
	 */
	public PibConfiguration configuration;
	public PibDownloadModel[] downloads;
	public PibLegalPackage legalPackage;

	public PibConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Returns the downloads field under a different name.
     */
    public PibDownloadModel[] getModels() {
		return downloads;
	}

	public PibLegalPackage getLegalPackage() {
	    return legalPackage;
    }
}
