/*
 * Extends a PIB model package with local download bookkeeping: storage paths for the video and
 * content, a separate last-modified string, and download IDs for video, content and connect
 * service. Each getter and setter only reads or writes its own field, with no checks or links
 * between fields.
 */
package de.garvatia.gtk.data.pib;

import androidx.annotation.Keep;

/**
 * Model package together with the local download state of its parts.
 */
@Keep
public class DownloadModelPackage extends PibDownloadModelPackage {

	@SuppressWarnings("unused")
	public String androidPathVideo;
	@SuppressWarnings({"FieldCanBeLocal", "unused"})
	public String androidPathContent;
	/**
	 * Kept apart from the inherited lastModified; setting one never changes the other.
	 */
	@SuppressWarnings({"FieldCanBeLocal", "unused"})
	public String pibDownloadPackageLastModified;
	/**
	 * The IDs are boxed Longs, so an unset ID reads back as null rather than zero. Unboxing that
	 * null to a long throws NullPointerException.
	 */
	@SuppressWarnings({"FieldCanBeLocal", "unused"})
	public Long androidDMVideoId;
	@SuppressWarnings({"FieldCanBeLocal", "unused"})
	public Long androidDMContentId;
	@SuppressWarnings({"FieldCanBeLocal", "unused"})
	public Long androidDMConnectServiceId;

	
	public Long getAndroidDMVideoId() {
		return androidDMVideoId;
	}

	public Long getAndroidDMContentId() {
		return androidDMContentId;
	}

	public String getPibDownloadPackageLastModified() {
		return pibDownloadPackageLastModified;
	}

	public Long getAndroidDMConnectServiceId() {
		return androidDMConnectServiceId;
	}

	public String getAndroidPathVideo() {
		return androidPathVideo;
	}

	public String getAndroidPathContent() {
		return androidPathContent;
	}

	public void setAndroidDMVideoId(Long downloadId) {
		this.androidDMVideoId = downloadId;
	}

	public void setAndroidPathVideo(String path) {
		this.androidPathVideo = path;
	}

	public void setAndroidDMContentId(Long downloadId) {
		this.androidDMContentId = downloadId;
	}

	public void setAndroidPathContent(String path) {
		this.androidPathContent = path;
	}

	public void setPibDownloadPackageLastModified(String pibDownloadPackageLastModified) {
		this.pibDownloadPackageLastModified = pibDownloadPackageLastModified;
	}

	public void setAndroidDMConnectServiceId(Long androidDMConnectServiceId) {
		this.androidDMConnectServiceId = androidDMConnectServiceId;
	}
}
