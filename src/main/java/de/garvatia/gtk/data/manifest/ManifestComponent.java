package de.garvatia.gtk.data.manifest;

import androidx.annotation.Keep;

/**
 * POJO-Class corresponding to elements in the "components" section of the manifest file
 * @see Manifest
 */
@SuppressWarnings("unused")
@Keep
public class ManifestComponent {
	/** Name of the component embedded in the package */
	public String name;
	/** Title of the component */
	public String title;

	/** The chapters of the component */
	public Chapter[] chapters;

	/**
	 * Inner class that is not static, so each instance is tied to an enclosing ManifestComponent.
	 */
	@Keep
	public class Chapter {
		/** The title of the chapter */
		public String title;
		/** The target of the chapter */
		public String target;
		/** An optional detailed description of the chapter */
		public String details;
		/** The file reference of the chapter */
		public String file;

		public String getTitle() {
			return title;
		}

		public String getTarget() {
			return target;
		}

		public String getDetails() {
			return details;
		}

		public String getFile() {
			return file;
		}

		/**
		 * An empty string counts as no title, the same as null.
		 */
		public boolean hasTitle() {
			return title != null && !title.isEmpty();
		}

		public boolean hasDetails() {
			return details != null && !details.isEmpty();
		}

		/**
		 * An empty string counts as no file reference, the same as null.
		 */
		public boolean hasFile() {
			return file != null && !file.isEmpty();
		}
	};

	/**
	 * Null when the component lists no chapters.
	 */
	public Chapter[] getChapters() {
		return chapters;
	}

	public String getName(){
		return name;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * An empty string counts as no title, the same as null.
	 */
	public boolean hasTitle() {
		return title != null && !title.isEmpty();
	}
}
