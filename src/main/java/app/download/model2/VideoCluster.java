/*
 * Builds a playlist for one module from the chapters of the module's component. Chapters whose
 * target starts with /videos/ give a clip name, and the content manager looks up each clip. Found
 * clips are chained in chapter order and wrapped as MovieClipItems with the car's manifest name.
 */
package app.download.model2;

import app.carmodel.MovieClipItem;

import app.carmodel.download.ContentManager;
import app.carmodel.download.MovieClip;

import de.garvatia.gtk.data.manifest.ManifestComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoCluster  {

	/**
	 * Incremented once per construction and never reset in this class.
	 */
	public static long instanceCount = 0;

	public MovieClipItem[] items;
	public String key;

	public VideoCluster(String key, String moduleName, ContentManager cm) throws IOException {
		instanceCount++;
		this.key = key;
		String filename = cm.getFileName(moduleName);
		String carId = cm.getManifestName();
		ManifestComponent.Chapter[] chapters = cm.getChaptersByComponent(filename);
		List<MovieClip> mclips = new ArrayList<MovieClip>();
		for (ManifestComponent.Chapter chapter : chapters) {
			String target = chapter.getTarget();
			// substring(8) drops the eight-character /videos/ prefix, e.g. /videos/intro.mp4 gives
			// intro.mp4.
			String videoName = target.startsWith("/videos/") ? target.substring(8) : null;
			MovieClip mc = cm.getMovieClip(videoName);
			if (mc != null) {
				mclips.add(mc);
			}
		}
		MovieClip[] mcarr = mclips.toArray(new MovieClip[mclips.size()]);
		for (int i = 0; i < mcarr.length - 1; i++) {
			MovieClip mc = mcarr[i];
			mc.setNextClip(mcarr[i + 1]);
			mcarr[i] = mc;
		}
		items = new MovieClipItem[mcarr.length];
		for (int i = 0; i < mcarr.length; i++) {
			MovieClip movie = mcarr[i];
			items[i] = new MovieClipItem(movie, carId);
		}
	}

}
