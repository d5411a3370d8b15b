package app.download.model2;

import java.io.Serializable;

/**
 * Serializable, so every field must stay serializable; start is a boxed Float and may be null.
 */
public class ChapterEntry implements Serializable {
	public Float start;
	public String text;
	public String target;

	public ChapterEntry(Float start, String text, String target) {
		this.start = start;
		this.text = text;
		this.target = target;
	}

}
