package de.garvatia.gtk.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import app.util.FileUtil;

/**
 * This class sets the Porsche Next fonts on the edit text<br>
 */
public class PorscheNextEditText extends AppCompatEditText {
	/**
	 * interfaces, which gives the edit text the possibility to catch the
	 * keyboard back
	 */
	public interface OnBackKeyPreImeListener {
		public void onBackKeyPressed();
	}

	/**
	 * listener, which is informed about the keyboard back key
	 */
	public OnBackKeyPreImeListener backKeyListener;

	public PorscheNextEditText(Context context) {
		super(context);
		applyTypeface();
	}

	public PorscheNextEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeface();
	}

	public PorscheNextEditText(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyTypeface();
	}

	/**
	 * Sets the right font to the textview
	 */
	public final void applyTypeface() {
		// Starts from the normal face, so a view whose current typeface is null ends up with it.
		Typeface typeface = FileUtil.regularTypeface;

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
			// An unexpected style value leaves the current typeface untouched instead of forcing
			// the normal face.
			default:
				return;
			}
		setTypeface(typeface);

	}

	/**
	 * interfaces, which gives the edit text the possibility to catch the
	 * keyboard back
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent e) {
		// The listener is called for both the down and the up event of the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.backKeyListener != null)
				this.backKeyListener.onBackKeyPressed();
		}
		// With a listener set, the back key is reported as consumed, so the IME never sees it and
		// the keyboard is not closed by it; the listener decides what back means.
		return (keyCode == KeyEvent.KEYCODE_BACK && this.backKeyListener != null) || super.onKeyPreIme(keyCode, e);
	}

	/**
	 * Set a listener to get the back key event before the soft keys are
	 * displayed
	 *
	 * @param listener
	 *            the listener
	 */
	public void setOnBackKeyPreImeListener(OnBackKeyPreImeListener listener) {
		this.backKeyListener = listener;
	}
}
