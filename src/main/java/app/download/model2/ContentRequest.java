/*
 * A download request for zip content; both constructors pass straight to DownloadRequest, and the
 * media type is always zip.
 */
package app.download.model2;

import android.net.Uri;

import java.io.File;

public class ContentRequest extends DownloadRequest {

	public ContentRequest() {
		super();
	}

	public ContentRequest(String title, String subtitle, Uri url,
			File checksum) {
		super(title, subtitle, url, checksum);
	}

	@Override
	public String getMediaType() {
		return "zip";
	}
}
