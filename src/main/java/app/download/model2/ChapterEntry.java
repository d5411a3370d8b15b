package app.download.model2;

import java.io.Serializable;

/**
 * Serializable, so every field must stay serializable; progress is a boxed Float and may be null.
 */
public class ChapterEntry implements Serializable {
	public Float progress;
	public String uniqueName;
	public String title;

	public ChapterEntry(Float progress, String uniqueName, String title) {
		this.progress = progress;
		this.uniqueName = uniqueName;
		this.title = title;
	}

}
