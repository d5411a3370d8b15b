/*
 * Sorts a content path into a download type by searching its lowercase text, and derives a folder
 * name from its slash-separated segments; all three fields are set once in the constructor.
 */
package app.carmodel.download;

import de.garvatia.gtk.data.ConnectService;

/**
 * Store the path of the content file and the type
 */
public final class ContentPath {
  public String path;
  public DownloadHelper.DownloadType type;
  public String folderName;

  public ContentPath(String path) {
    this.path = path;
    // The movie check runs first, so a path that contains both "movie." and the connect-service
    // subfolder is treated as a movie file.
    if (this.path.toLowerCase().contains("movie.")) {
      type = DownloadHelper.DownloadType.MovieFile;
    }
    else if (this.path.toLowerCase().contains(ConnectService.CONNECT_SERVICE_SUBFOLDER)) {
      type = DownloadHelper.DownloadType.ConnectServicePackage;
    }
    else {
      type = DownloadHelper.DownloadType.ContentPackage;
    }
    String name = "";
    if (this.path != null) {
      // For "a/b/c.zip" the tokens are a, b and c.zip, so the folder name is "b", the
      // second-to-last segment; connect-service packages use the fifth segment from the end
      // instead.
      String[] toks = this.path.split("/");
      if (toks != null && toks.length > 1) {
        if (type == DownloadHelper.DownloadType.ConnectServicePackage) {
          name = toks[toks.length - 5];
        }
        else {
          name = toks[toks.length - 2];
        }
      }
    }
    folderName = name;
  }
}
