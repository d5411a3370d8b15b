package app.carmodel.download;

import de.garvatia.gtk.data.manifest.ManifestMovieClip;

/**
 * A chapter of a movie clip group with its clips.
 */
public class MovieChapterInfo {
  /**
   * Clips of this chapter, in the order of clipData.
   */
  public MovieClip[] movieClips;
  public String title;
  public ManifestMovieClip.Chapter.Clip[] clipData;

  public MovieChapterInfo(final ManifestMovieClip.Chapter chapter, final String group) {
    this.title = chapter.getTitle();
    // The target is read but not kept, and group is not used.
    chapter.getTarget();
    this.clipData = chapter.getClips();
  }

}
