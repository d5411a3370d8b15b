/*
 * Describes one playable movie entry, built either from a chapter of a full movie, which carries a
 * number, start and duration, or from a clip of a clip group, which carries a source name. A clip
 * reads its duration lazily from its video file and caches it in the duration field. Thumbnail
 * loading is passed to the owning ContentManager, which must be set before openStream is called.
 * The manager field is transient, so Java serialization does not keep it.
 */
package app.carmodel.download;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import app.download.model2.ChapterEntry;

import de.garvatia.gtk.data.manifest.ManifestMovieChapter;
import de.garvatia.gtk.data.manifest.ManifestMovieClip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Information about a movie clip or chapter from the manifest,
 * with its title, target and start time.
 */
public class MovieClip implements Serializable {
  public String title;
  public String target;
  public int number;
  public float duration;
  public float start;
  public List<ChapterEntry> chapterEntries;
  public transient ContentManager manager;
  public MovieClip nextClip;
  public File file;
  public String src;
  public boolean isClip;

  public MovieClip(ManifestMovieChapter mc) {
    this.duration = 0;
    this.title = mc.getTitle();
    this.target = mc.getTarget();
    this.number = mc.getNumber();
    this.duration = (float) mc.getDuration();
    this.start = (float) mc.getStart();
  }

  public MovieClip(ManifestMovieClip.Chapter.Clip clip) {
    this.duration = 0;
    this.title = clip.getTitle();
    this.target = clip.getTarget();
    this.src = clip.getSrc();
  }

  /**
   * get the duration of the current video
   *
   * @return the duration in seconds
   */
  public float getDuration() throws IOException {
    // Only clips read the file, and only while duration is still 0; a chapter returns the value
    // from the manifest. The metadata duration is in milliseconds, so 83500 becomes 83 through
    // integer division.
    if (isClip && this.duration == 0) {
      try {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(file.getPath());
        this.duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
        retriever.release();
      }
      catch (IllegalArgumentException e) {
        Log.e("ERROR", "Videoduration not loaded");
      }
    }
    return this.duration;
  }

  /**
   * For 125.0 seconds, 125 % 60 gives 5, padded to "05", and 125 / 60 gives 2, padded with a space
   * to " 2", so the result is " 2:05".
   */
  public static String formatTime(float duration) {
    int seconds = (int) (duration % 60);
    String sec = seconds + "";
    if (seconds < 10) {
      sec = "0" + seconds;
    }
    int taken = (int) (duration / 60);
    String min = taken + "";
    if (taken < 10) {
      min = " " + taken;
    }
    return min + ":" + sec;
  }

  public void setManager(final ContentManager manager) {
    this.manager = manager;
  }

  public void setNextClip(final MovieClip nextClip) {
    this.nextClip = nextClip;
  }

  public void setFile(final File file) {
    this.file = file;
  }

  public String getFormattedDuration() throws IOException {
    return formatTime(this.getDuration());
  }

  /**
   * open an input stream to the thumbnail of this clip
   */
  public InputStream openStream() throws FileNotFoundException {
    return manager.openClipStream(this);
  }

  /**
   * Pads single-digit numbers with a zero, so 7 gives "07" and 12 stays "12"; thumbnailPath puts
   * this label into image file names.
   */
  public String getNumberLabel() {
    if (this.number > 9) {
      return Integer.toString(this.number);
    }
    else {
      return "0" + Integer.toString(this.number);
    }
  }
}
