package de.garvatia.gtk.data.manifest;

import androidx.annotation.Keep;

/**
 * POJO-Class corresponding to elements in the "movieClipList" section of the manifest file
 * @see Manifest
 * @see ManifestComponent
 * @see ManifestMovieChapter
 */
@Keep
@SuppressWarnings("unused")
public class ManifestMovieClip {
	/** Key of the group */
	public String group;

	/**
	 * Inner class that is not static, so each instance is tied to an enclosing ManifestMovieClip.
	 */
	@Keep
	public class Chapter {
		/** The reference target of the chapter */
		public String target;

		public String getTitle() {
			return title;
		}

		public String getTarget() {
			return target;
		}

		public Clip[] getClips() {
			return clips;
		}

		/** The title that is used for identification of the chapter */
		public String title;

		/** The clips of the chapter */
		public Clip clips[];

		/**
		 * Inner class that is not static, so each clip is tied to an enclosing Chapter.
		 */
		@Keep
		public class Clip {
			/**
			 * The reference target of the clip
			 */
			public String target;
			/**
			 * The title of the clip
			 */
			public String title;
			/**
			 * The file path to the clip source
			 */
			public String src;

			public String getTarget() {
				return target;
			}

			public String getTitle() {
				return title;
			}

			public String getSrc() {
				return src;
			}
		}
	}

	/**
	 * The chapters of this group; null when none are listed.
	 */
	public Chapter kaps[];

	public String getGroup() {
		return group;
	}

	public Chapter[] getKaps() {
		return kaps;
	}

}
