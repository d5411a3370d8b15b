package de.garvatia.gtk.data.pib;

import androidx.annotation.Keep;

/**
 * POJO class corresponding to a model package as handed over by the PIB.
 */

@SuppressWarnings({"unused", "WeakerAccess","CanBeFinal"})
@Keep
public class PibDownloadModelPackage {
	// The only field with a setter before the others; it is also written after parsing.
	public String connectURL;

	/** The model year of the package */
	public int modelYear;
	/** Boolean value which indicates if PSA plugin is used or not**/
	public boolean psaSupport;
	/** The VIN pattern used with the picture service */
	public String pictureServiceVINPattern;
	/** URL of the package movie */
	public String movieURL;
	// Has no comment of its own; it is a plain URL string with a getter and a setter.
	public String marketingClipsURL;
	public String contentURL;
	/** The name of the package */
	public String name;
	/** The date when the package was last modified */
	public String lastModified;
	/** WKD code of the model */
	public String wkd;
	/** Full name of the model */
	public String modelName;
	/** The sublabel of the package */
	public String sublabel;
	/** Type of the package */
	public String type;
	/** The display title of the package */
	public String displayTitle;
	/** The display size of the package */
	public Long displaySize;

	// Optional notice for the package; null when none is supplied.
	public PibDownloadModelPackageNotice notice;

	public String getModelName() { return modelName; }

	public String getWkd() {
		return wkd;
	}

	public String getName() {
		return name;
	}

	public String getLastModified() {
		return lastModified;
	}

	public String getContentURL() {
		return contentURL;
	}

	public String getMovieURL() {
		return movieURL;
	}

	public String getPictureServiceVINPattern() {
		return pictureServiceVINPattern;
	}

	// A primitive int, so a missing model year reads as 0, unlike displaySize, which stays null.
	public int getModelYear() {
		return modelYear;
	}

	// False unless it is set.
	public boolean hasPsaSupport() {
		return psaSupport;
	}

	public String getConnectURL() {
		return connectURL;
	}

	public String getSublabel() {
		return sublabel;
	}

	public String getMarketingClipsURL() {
		return marketingClipsURL;
	}

	public String getType() {
		return type;
	}

	public String getDisplayTitle() {
		return displayTitle;
	}

	public void setConnectURL(String connectURL) {
		this.connectURL = connectURL;
	}

	public PibDownloadModelPackageNotice getNotice() {
		return notice;
	}

	// Boxed Long, so it is null when absent; unboxing it without a check throws.
	public Long getDisplaySize() {
		return displaySize;
	}

	public void setType(String type) {
        this.type = type;
    }

    public void setSublabel(String sublabel) {
        this.sublabel = sublabel;
    }

    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }

    public void setPictureServiceVINPattern(String pictureServiceVINPattern) {
        this.pictureServiceVINPattern = pictureServiceVINPattern;
    }

    public void setContentURL(String contentURL) {
        this.contentURL = contentURL;
    }

    public void setMovieURL(String movieURL) {
        this.movieURL = movieURL;
    }

    public void setMarketingClipsURL(String marketingClipsURL) {
        this.marketingClipsURL = marketingClipsURL;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setWkd(String wkd) {
        this.wkd = wkd;
    }

    public void setModelYear(int modelYear) {
        this.modelYear = modelYear;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setDisplaySize(Long displaySize) {
        this.displaySize = displaySize;
    }

    public void setPsaSupport(boolean psaSupport) {
        this.psaSupport = psaSupport;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotice(PibDownloadModelPackageNotice notice) {
        this.notice = notice;
    }

}
