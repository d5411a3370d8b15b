/*
 * Abstract base for download requests, holding title, subtitle and target uri; each subclass names
 * its media type through getMediaType.
 */
package app.download.model2;

import android.net.Uri;

import java.io.File;

public abstract class DownloadRequest {
	public String title;
	public String subtitle;
	public Uri uri;
	
	public DownloadRequest() {
	}
	
	public DownloadRequest(String title, String subtitle, Uri url,
			File checksum) {
		super();
		this.title = title;
		this.subtitle = subtitle;
		this.uri = url;
	}
	
	public abstract String getMediaType();

}
