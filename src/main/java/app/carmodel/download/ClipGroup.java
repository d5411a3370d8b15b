package app.carmodel.download;

import de.garvatia.gtk.data.manifest.ManifestMovieClip;

/**
 * Holds the "group" name of a clip group with its chapters and clips.
 */
public class ClipGroup {
  /**
   * Name used to sort groups in ContentManager.
   */
  public String group;
  public MovieChapterInfo[] chapters;
  public ManifestMovieClip.Chapter[] clips;
}
