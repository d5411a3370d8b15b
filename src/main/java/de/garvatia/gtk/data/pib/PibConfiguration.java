package de.garvatia.gtk.data.pib;

import androidx.annotation.Keep;

/**
 * POJO class corresponding to a configuration as handed over by the PIB
 */
@Keep
public class PibConfiguration {
    /**
     * Whether the dealer search hint is shown
     */
    public boolean showDealerSearchHint = true;
    /**
     * Whether feedback is supported
     */
    public boolean feedbackSupport = true;
    /**
     * Whether bookmark sharing is supported
     */
    public boolean bookmarkSharingSupport = true;
    /**
     * URL used for analytics
     */
    public String analyticsURL;
    /**
     * The text shown within the dealer search info bubble
     */
    public String dealerSearchInfoMessage;
    /**
     * Link to the FAQ
     */
    public String faqURL;
    /**
     * URL of the picture service
     */
    public String pictureServiceURL;
    /**
     * URL of the PSA backend
     */
    public String psaBackendURL;

	/**
	 * The three boolean flags default to true, so a configuration that leaves them out keeps these
	 * features on.
	 */
	public boolean hasShowDealerSearchHint() {
		return showDealerSearchHint;
	}

	public boolean isFeedbackSupport() {
		return feedbackSupport;
	}

	public boolean isBookmarkSharingSupport() {
        return bookmarkSharingSupport;
    }

    /**
     * All URL fields stay null when not supplied; no default is set.
     */
    public String getAnalyticsURL() {
		return analyticsURL;
	}

	public String getDealerSearchInfoMessage() {
		return dealerSearchInfoMessage;
	}

	public String getFaqURL() {
        return faqURL;
    }

	public String getPictureServiceURL() {
		return pictureServiceURL;
	}

	public String getPsaBackendURL() {
		return psaBackendURL;
	}
}
