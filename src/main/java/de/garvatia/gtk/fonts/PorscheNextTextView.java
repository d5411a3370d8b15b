/*
 * Replaces the text view's typeface with one of four typefaces held in static FileUtil fields. The
 * choice follows the style the view already has: normal, bold, italic or bold-italic. Each
 * constructor calls applyTypeface after the superclass has applied the layout attributes, so a
 * textStyle set in layout decides which typeface is chosen.
 */
package de.garvatia.gtk.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.FileUtil;

/**
 * This class sets the Porsche Next fonts on the text view<br>
 * 
 */
public class PorscheNextTextView extends AppCompatTextView {

	public PorscheNextTextView(Context context) {
		super(context);
		applyTypeface();
	}

	public PorscheNextTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeface();
	}

	public PorscheNextTextView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyTypeface();
	}

	/**
	 * Sets the right font to the textview
	 */
	public final void applyTypeface() {
		// The layout preview in the editor skips the swap and keeps the default typeface.
		if (isInEditMode())
			return;

		Typeface typeface = FileUtil.regularTypeface;

		// With no typeface yet the regular one is used; a style value outside the four cases
		// returns early and leaves the typeface unchanged.
		if (getTypeface() != null)
			switch (getTypeface().getStyle()) {
			case Typeface.BOLD_ITALIC:
				typeface = FileUtil.boldItalicTypeface;
				break;
			case Typeface.ITALIC:
				typeface = FileUtil.italicTypeface;
				break;
			case Typeface.BOLD:
				typeface = FileUtil.boldTypeface;
				break;
			case Typeface.NORMAL:
				typeface = FileUtil.regularTypeface;
				break;
			default:
				return;
			}
		setTypeface(typeface);
	}
}
