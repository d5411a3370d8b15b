/*
 * Pairs a content package with two progress counters and reads the package's download state to
 * tell whether it is in progress, downloading its movie or unzipping. Any error while reading the
 * state is printed and answered with false.
 */
package app.download.model2;

import app.carmodel.download.ContentPackage;

public class ContentItem {

	public ContentPackage item;
	public int completed = 0;
	public int total = 0;

	/**
	 * Weights total three times as heavily as completed: total 100 and completed 40 give round(75
	 * + 10) = 85.
	 */
	public int getPercent() {
		return Math.round(0.75f * total + 0.25f * completed);
		}

	public ContentItem(ContentPackage item) {
		this.item = item;
		this.completed = 0;
		this.total = 0;
	}

	public ContentItem(ContentPackage item, int completed, int total) {
		this.item = item;
		this.completed = completed;
		this.total = total;
	}

	public boolean isInProgress() {
		try {
			ContentPackage.DownloadState state = this.item.getState();
			if ((state.equals(ContentPackage.DownloadState.PGDownloadStateInProgressContent))
					|| state.equals(ContentPackage.DownloadState.PGDownloadStateInProgressMovie)
					|| state.equals(ContentPackage.DownloadState.PGDownloadStateUnziping)) {

				// In one of the three in-progress states the item counts as in progress until both
				// counters reach 100; completed 100 and total 100 give false.
				return completed < 100 || total < 100;
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean isActive() {
		return this.isInProgress() && total > 0;
	}

	/**
	 * True while the movie file of the package is downloading. Errors reading the state yield false.
	 */
	public boolean isVideoDownloading() {
		try {
			return this.item.getState().equals(ContentPackage.DownloadState.PGDownloadStateInProgressMovie);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean isUnzipping() {
		try {
			ContentPackage.DownloadState state = this.item.getState();
			if (state.equals(ContentPackage.DownloadState.PGDownloadStateUnziping)) {
				return true;
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return false;
	}

}
