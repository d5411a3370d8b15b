/*
 * Builds a tree of titled index groups with optional thumbnails, either from tag arrays or by deep
 * copy. Each thumbnail is loaded from the selected car's storage directory.
 */
package app.download.model2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.App;
import app.carmodel.download.ContentManager;
import app.download.AppStorage;

import de.garvatia.gtk.GTKApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IndexGroup {
	public String title;

	public String id;
	public String type;
	public String thumbName;
	public Bitmap thumbnail;

	public List<IndexGroup> children = new ArrayList<IndexGroup>();

	public IndexGroup() {
	}

	/**
	 * Copies the child tree node by node, but the thumbnail Bitmap object itself is shared with
	 * the source.
	 */
	public IndexGroup(IndexGroup source) {
		this.title = source.title;
		this.id = source.id;
		this.type = source.type;
		this.thumbName = source.thumbName;
		this.thumbnail = source.thumbnail;
		for (IndexGroup groupItem : source.children) {
			children.add(new IndexGroup(groupItem));
		}
	}

	public IndexGroup(String title, String[][] tags) {
		this.title = title;
		// Two or more pairs become children titled by pair[0], each loading its own thumbnail. A
		// single pair only loads this group's thumbnail, and its pair[0] is not used. An empty
		// array leaves the group with no thumbnail and no children.
		if (tags.length > 1) {
			for (String[] pair : tags) {
				IndexGroup groupItem = new IndexGroup();
				groupItem.title = pair[0];
				groupItem.loadThumbnail(pair);
				this.children.add(groupItem);
			}
		} else if (tags.length > 0) {
			String[] pair = tags[0];
			this.loadThumbnail(pair);
		}

	}

	/**
	 * Needs App.appContext to be a GTKApp with a selected car. "ipic" loads <car dir>/<id>thumb.png,
	 * e.g. id "42" gives "42thumb.png". "video" needs a fourth element and loads <car
	 * dir>/thumbs/<thumbName>.jpg.
	 */
	public final void loadThumbnail(String[] pair) {
		String path = null;
		ContentManager cm = ((GTKApp) App.appContext).getSelectedCar();
		if ((pair.length - 1) >= 1) {
			this.id = pair[1];
			if ((pair.length - 1) >= 2) {
				this.type = pair[2];
				if (this.type != null && this.type.equalsIgnoreCase("ipic")) {
					path = AppStorage.instance.getSubDir(cm.getManifestName()).getAbsolutePath() + File.separator + this.id + "thumb.png";
				}

				if ((pair.length - 1) >= 3) {
					this.thumbName = pair[3];
					if (this.type.equalsIgnoreCase("video")) {
						path = "thumbs" + File.separator + this.thumbName + ".jpg";
						path = AppStorage.instance.getSubDir(cm.getManifestName()).getAbsolutePath() + File.separator + path;
					}
				}
			}
		}
		if (path != null) {
			// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
			// so thumbnail can stay null.
			this.thumbnail = BitmapFactory.decodeFile(path);
		}
	}

	public boolean hasChildren() {
		return this.children.size() > 0;
	}
}
