package app.carmodel.download;

import android.content.SharedPreferences;
import android.util.Log;

import app.core.App;
import app.carmodel.AppPrefs;
import app.download.AppStorage;
import app.download.model2.ChapterEntry;
import app.download.model2.ContentNode;

import de.garvatia.gtk.data.IpicDictionary;
import de.garvatia.gtk.data.manifest.Manifest;
import de.garvatia.gtk.data.manifest.ManifestComponent;
import de.garvatia.gtk.data.manifest.ManifestMovieChapter;
import de.garvatia.gtk.data.manifest.ManifestMovieClip;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Loads the manifest of one content package and serves titles, menu trees, dictionaries and movie
 * clips from it.
 */
public class ContentManager {
  public String basePath;
  public String contentId;
  public MovieClip[] movieClips;
  public MovieChapterInfo[] movieClipChapters;
  public ClipGroup[] clipGroups;
  public Manifest manifest;
  public HashMap<String, IpicDictionary> dictionaries = null;
  public AppStorage storage = AppStorage.instance;

  /**
   * Content manager to manage the manifest and the files
   * @param id id of the content package
   */
    public ContentManager(final String id) {
    final long start = System.currentTimeMillis();
    File dir = storage.getSubDir(id);
    String selectedCar = "";
    boolean fileMenu = true;
    if (dir.exists()) {
      //noinspection ConstantConditions
      basePath = dir.getAbsolutePath() + File.separator;
      this.contentId = id;
      this.movieClips = null;
      this.movieClipChapters = null;
      this.clipGroups = null;

      Gson mapper = new Gson();
      File f = new File(basePath, "manifest.json");
      if (f.exists()) {
        manifest = mapper.fromJson(storage.readText(f), Manifest.class);
        if (manifest != null && manifest.hasClipList()) {
          loadClipGroups();
        }
        // Only a package with a manifest counts as present; otherwise fileMenu stays true.
        fileMenu = false;
      }
    }
    if (fileMenu) {
      selectedCar = AppPrefs.getInstance().prefs.getString("pg.selectedCar", "");
      // If the missing or incomplete package is the selected car, the selection is cleared so it
      // is not used again.
      if (selectedCar.equalsIgnoreCase(id)) {
        SharedPreferences.Editor editor = AppPrefs.getInstance().edit();
        editor.putString("pg.selectedCar", ""); // clear pref
        editor.commit();
      }
    }
    Log.d("PGContentProvider", "create took: " + (System.currentTimeMillis() - start) + "ms");

  }

  /**
   * Get the loacalized title of one specific file which is stored in the manifest.
   * @return localized title as String
   */
  public String chapterTitleForFile(final String fileName) {
    // The platform "untitled" string is returned when no chapter matches or the lookup throws.
    String title = App.appContext.getString(android.R.string.untitled);
    try {
      if (manifest != null && manifest.getComponents().length > 0) {
        // The first matching chapter in manifest order wins; components without a title are
        // skipped.
        outer:
        for (ManifestComponent component : manifest.getComponents()) {
          if (component.hasTitle() && component.getChapters().length > 0) {
            for (ManifestComponent.Chapter chapter : component.getChapters()) {
              if (chapter.hasFile() && chapter.getFile().equalsIgnoreCase(fileName)) {
                title = chapter.getTitle();
                break outer;
              }
            }
          }
        }
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
    return title;
  }

  /**
   * Load all specific movie clip information
   */
  public final void loadClipGroups() {
    try {
      if (clipGroups == null && manifest != null) {
        ManifestMovieClip[] manifestClips = manifest.getMovieClipList();
        this.clipGroups = new ClipGroup[manifestClips.length];
        for (int i = 0; i < manifestClips.length; i++) {
          final ClipGroup group = new ClipGroup();
          ManifestMovieClip manifestClip = manifestClips[i];
          group.group = manifestClip.getGroup();
          group.clips = manifestClip.getKaps();
          MovieChapterInfo[] chapters = buildChapters(group);
          if (chapters != null) {
            group.chapters = chapters;
          }
          clipGroups[i] = group;
        }
        // Groups are sorted by name after building, so clipGroups order can differ from manifest
        // order, while the movieClips order follows the manifest.
        Arrays.sort(clipGroups, (lhs, rhs) -> lhs.group.compareTo(rhs.group));
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Get the title of a component by the file name which is stored in this component.
   * @return localized title as String
   */
  public String componentTitleForFile(final String fileName) {
    String title = App.appContext.getString(android.R.string.untitled);
    try {
      if (manifest != null && manifest.getComponents().length > 0) {
        outer:
        for (ManifestComponent component : manifest.getComponents()) {
          // Same search as chapterTitleForFile, but it returns the title of the component that
          // holds the file.
          if (component.hasTitle() && component.getChapters().length > 0) {
            for (ManifestComponent.Chapter chapter : component.getChapters()) {
              if (chapter.hasFile()) {
                if (chapter.getFile().equalsIgnoreCase(fileName)) {
                  title = component.getTitle();
                  break outer;
                }
              }
            }
          }
        }
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
    return title;
  }

  /**
   * Get the title of a component by a given name
   * @return localized title as String
   */
  public String componentTitleByName(final String name) {
    String title = App.appContext.getString(android.R.string.untitled);
    try {
      if (manifest != null && manifest.getComponents().length > 0) {
        for (ManifestComponent component : manifest.getComponents()) {
          // The name match is case-sensitive here, while getChaptersByComponent ignores case.
          if (component.getName().equals(name)) {
            title = component.getTitle();
            break;
          }
        }
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
    return title;
  }

  /**
   * Build the menu tree of the chapter navigation.
   * @param deviceType only 'phone' builds a tree, any other value gives an empty list
   * @return the nodes of the tree. Note this returns only the TOP NODE of the root, not the root itself.
   */
  public List<ContentNode> buildPhoneMenu(final String deviceType) {
    List<ContentNode> nodes = new ArrayList<ContentNode>();
    try {
      if (!deviceType.equalsIgnoreCase("phone")) {
        return nodes;
      }
      // add top level items.
      ManifestComponent.Chapter[] rootChapters = getChaptersByComponent("main");
      if (rootChapters != null) {
        for (ManifestComponent.Chapter ch : rootChapters) {
          String title = ch.getTitle();
          String target = ch.getTarget();
          // Top entries pointing at index, ipic or dyk pages are leaves and are not expanded.
          boolean terminal = target.contains("index") || target.contains("ipic") || target.contains("dyk");
          nodes.add(new ContentNode(title, target, terminal));
        }
      }
      // add one deep
      for (ContentNode node : nodes) {
        if (!node.leaf) {
          // A target such as "/c/name" is reduced to the component name.
          String component = node.target.replaceAll("/c/", "");
          ManifestComponent.Chapter[] children = getChaptersByComponent(component);
          // Throws if the component is missing, since null children are not checked here; the
          // outer catch then ends the build.
          for (ManifestComponent.Chapter child : children) {
            ContentNode childNode = null;
            // Children of a hybrid node keep their target and are leaves only for html, ipic or
            // dyk targets.
            if (node.target.contains("mainHybrid")) {
              String childTarget = child.getTarget();
              String childTitle = child.getTitle();
              boolean terminal = childTarget.contains(".html") || childTarget.contains("ipic") || childTarget.contains("dyk");
              childNode = new ContentNode(childTitle, childTarget, terminal);
            }
            else if (!child.hasFile()) {
              // A child without a file gets a non-terminal node, added directly, so it is expanded
              // one level further below.
              node.addChild(new ContentNode(child.getTitle(), child.getTarget(), false));
              continue;
            }
            else {
              childNode = new ContentNode(child.getTitle(), child.getFile(), true);
            }
            node.addChild(childNode);
          }
          // add two deep
          for (ContentNode child : node.children) {
            if (!child.leaf) {
              String childComponent = child.target.replaceAll("/c/", "");
              ManifestComponent.Chapter[] grandChildren = getChaptersByComponent(childComponent);
              if (grandChildren != null) {
                for (ManifestComponent.Chapter grandChild : grandChildren) {
                  // Grandchildren always become leaves named by their file.
                  ContentNode grandChildNode = new ContentNode(grandChild.getTitle(), grandChild.getFile(), true);
                  child.addChild(grandChildNode);
                }
              }
            }
          }
        }
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
    return nodes;
  }

  public String contentFilePath(final String filename) {
    Log.v("PGContentProvider", "getContentFilePath: " + basePath + filename);
    return new StringBuilder().append(basePath).append(filename).toString();
  }

  /**
   * Load the ipic dots of a dictionary file; parsed dictionaries are cached by file name.
   * @param filename path to the filename
   * @return array of the dots
   */
  public IpicDictionary.Dot[] loadDots(final String filename) {
    // The cache is created lazily; a file that fails to parse is cached as null, so later calls
    // throw on getDots.
    if (dictionaries == null || !dictionaries.containsKey(filename)) {
      String json = storage.readText(new File(basePath, filename));
      if (dictionaries == null) {
        dictionaries = new HashMap<String, IpicDictionary>();
      }
      Gson mapper = new Gson();
      IpicDictionary dictionary = mapper.fromJson(json, IpicDictionary.class);
      dictionaries.put(filename, dictionary);
    }
    return dictionaries.get(filename).getDots();
  }

  /**
   * Get the information of a specific movie and clip group
   * @param clipNumber number of the movie clip, 1337 for the main movie
   * @return Movie clip information incl. title and name etc., or null if no clip has the number
   */
  public MovieClip getMovieClip(final String clipNumber) {
    final int number = Integer.parseInt(clipNumber);
    // Clips are built only on first use. With a clip list they come from loadClipGroups, otherwise
    // from the chapters of the full movie.
    if (manifest != null && movieClips == null) {
      if (manifest.hasClipList()) {
        loadClipGroups();
      }
      else {
        // map the chapters of the older structure onto movie clips of the full movie
        ManifestMovieChapter[] manifestMovieClips = manifest.getMovieChapters();
        this.movieClips = new MovieClip[manifestMovieClips.length];
        for (int i = 0; i < manifestMovieClips.length; i++) {
          ManifestMovieChapter movieChapter = manifestMovieClips[i];
          MovieClip movieClip = new MovieClip(movieChapter);
          // All chapters of the older structure share one movie.mp4 and differ only by start time.
          movieClip.setFile(new File(storage.getSubDir(getManifestName()), "/movie.mp4"));
          movieClip.setManager(this);
          movieClips[i] = movieClip;
        }
      }
    }
    if (movieClips != null) {
      List<ChapterEntry> entries = null;
      // 1337 marks the main movie; its chapter entries list every other clip that has a real
      // target, including the text "null".
      if (number == 1337) {
        // build chapter entries.
        entries = new LinkedList<ChapterEntry>();
        if (movieClips.length > 0) {
          for (MovieClip clip : movieClips) {
            if (clip.number != 1337) {
              if (clip.target != null && !"null".equals(clip.target)) {
                entries.add(new ChapterEntry(clip.start, clip.title, clip.target));
              }
            }
          }
        }
      }

      for (MovieClip movieClip : movieClips) {
        if (movieClip.number == number) {
          // Entries are only attached when at least one exists, so an earlier list is not replaced
          // with an empty one.
          if (number == 1337 && entries != null && !entries.isEmpty()) {
            movieClip.chapterEntries = entries;
          }
          return movieClip;
        }
      }
    }

    return null;
  }

  /**
   * Returns the chapters of this group only, and also appends them to movieClipChapters for all
   * groups; returns null on any error.
   */
  public final MovieChapterInfo[] buildChapters(final ClipGroup clipGroup) {
    try {
      if (this.movieClipChapters == null) {
        this.movieClipChapters = new MovieChapterInfo[0];
      }
      MovieChapterInfo[] newChapters = new MovieChapterInfo[clipGroup.clips.length];
      MovieChapterInfo[] tempChapters = new MovieChapterInfo[movieClipChapters.length + clipGroup.clips.length];
      // copy existing chapters over.
      for (int i = 0; i < this.movieClipChapters.length; i++) {
        tempChapters[i] = this.movieClipChapters[i];
      }
      // now add ours.
      for (int i = 0; i < clipGroup.clips.length; i++) {
        ManifestMovieClip.Chapter clipChapter = clipGroup.clips[i];
        MovieChapterInfo chapterInfo = new MovieChapterInfo(clipChapter, clipGroup.group);
        chapterInfo.movieClips = buildClips(chapterInfo);
        newChapters[i] = chapterInfo;
        tempChapters[movieClipChapters.length + i] = chapterInfo;
      }
      this.movieClipChapters = tempChapters;
      return newChapters;
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    return null;
  }

  /**
   * Chains each clip to the next within this chapter only, then appends them to the overall
   * movieClips.
   */
  public final MovieClip[] buildClips(final MovieChapterInfo chapter) {
    // build "our" movieclips.
    if (this.movieClips == null) {
      this.movieClips = new MovieClip[0];
    }
    // okay, configure our array
    MovieClip[] ourClips = new MovieClip[chapter.clipData.length];
    for (int i = 0; i < chapter.clipData.length; i++) {
      ManifestMovieClip.Chapter.Clip clip = chapter.clipData[i];
      MovieClip movieClip = new MovieClip(clip);
      movieClip.manager = this;
      movieClip.isClip = true;
      File manifestDir = storage.getSubDir(getManifestName());
      // Clip files live in the movie folder under the package directory named by the manifest
      // name.
      movieClip.file = new File(manifestDir, "/movie/" + movieClip.src + ".mp4");
      if (i > 0 && ourClips[i - 1] != null) {
        ourClips[i - 1].nextClip = movieClip;
      }
      ourClips[i] = movieClip;
    }
    // and add to overall.
    MovieClip[] tempClips = new MovieClip[this.movieClips.length + ourClips.length];
    // copy old stuff.
    for (int ii = 0; ii < movieClips.length; ii++) {
      tempClips[ii] = movieClips[ii];
    }
    // copy over new stuff.
    for (int jj = 0; jj < ourClips.length; jj++) {
      tempClips[movieClips.length + jj] = ourClips[jj];
    }
    movieClips = tempClips;
    return ourClips;
  }

  public String getFileName(final String src) {
    return src.substring(src.lastIndexOf("/") + 1);
  }

  public String thumbnailPath(final MovieClip clip) {
    boolean is2x = App.isTablet();
    StringBuilder builder = new StringBuilder();
    // From manifest version 2 on, thumbnails are in thumbs, named by source or number, with @2x on
    // tablets; older packages use dm/images without a tablet variant.
    if (manifest != null && manifest.getVersion() >= 2) {
      builder.append(basePath).append("thumbs/").append(clip.isClip ? clip.src : clip.getNumberLabel()).append(is2x ? "@2x" : "").append(".jpg");
    }
    else {
      builder.append(basePath).append("dm/").append("images/").append(clip.getNumberLabel()).append(".jpg");
    }
    return builder.toString();
  }

  /**
   * Get the main move clip which includes all of the chapters.
   * @return the main movie clip, or null if there is none
   */
  public MovieClip getMainMovieClip() {
    return getMovieClip(String.valueOf(1337));
  }

  /**
   * Open an input stream to the thumbnail of a movie clip
   * @return Inputstream to the thumbnail file
   */
  public InputStream openClipStream(final MovieClip clip) throws FileNotFoundException {
    File file = new File(thumbnailPath(clip));
    return new FileInputStream(file);
  }

  public ManifestComponent.Chapter[] getChaptersByComponent(final String component) {
    ManifestComponent.Chapter[] chapters = null;
    try {
      if (manifest != null && manifest.getComponents().length > 0) {
        for (ManifestComponent c : manifest.getComponents()) {
          if (c.getName().equalsIgnoreCase(component)) {
            chapters = c.getChapters();
            break;
          }
        }
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
    return chapters;
  }

  /**
   * Get the movieclip information of the content package
   * @return information which are stored in the manifest.json
   */
  public ClipGroup[] getClipGroups() {
    try {
      if (clipGroups == null) {
        loadClipGroups();
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
    return clipGroups;
  }

  public String getManifestName() {
    if (manifest != null) {
      return manifest.getName();
    }
    // Used as a directory name when no manifest was loaded.
    return "NO-INFO";
  }

  /**
   * @return True if the content has a clip list but no full movie, otherwise false
   */
  public boolean isMovieClipMode() {
    return manifest != null && manifest.hasClipList() && !manifest.hasFullMovie();
  }

  /**
   * Stream of the content file by the file name like Index.pdf
   *
   * @throws FileNotFoundException if the file doesn't exist
   */
  public InputStream openContentStream(final String filename) throws FileNotFoundException {
    return new FileInputStream(new File(contentFilePath(filename)));
  }

}
