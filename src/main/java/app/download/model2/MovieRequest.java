package app.download.model2;

public class MovieRequest extends DownloadRequest {
	/**
	 * The media type is the part of the URI path
	 * after the last dot.
	 */
	@Override
	public String getMediaType() {
		// E.g. "/v/clip.mp4" gives "mp4". uri must be set and its path must contain a dot, or this
		// throws.
		return  uri.getPath().substring(uri.getPath().lastIndexOf(".")).replace(".", "");
	}
}
