/*
 * A zip content request that also carries a path; the one-argument constructor leaves title,
 * subtitle and uri null.
 */
package app.download.model2;

import android.net.Uri;

import java.io.File;

public class ConnectServiceRequest extends ContentRequest {
	public String path;

	public ConnectServiceRequest(String path) {
		this.path = path;
	}

	public ConnectServiceRequest(String title, String path, String subtitle,
			Uri url, File checksum) {
		super(title, subtitle, url, checksum);
		this.path = path;
	}
}
