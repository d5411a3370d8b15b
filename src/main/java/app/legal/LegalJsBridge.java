/*
 * Lets a WebView page's JavaScript report its checkbox state, which is forwarded to the given
 * legal fragment.
 */
package app.legal;

import android.webkit.JavascriptInterface;

import de.garvatia.gtk.legal.LegalWebViewFragment;

public class LegalJsBridge {

	public final LegalWebViewFragment fragment;

	public LegalJsBridge(LegalWebViewFragment fragment) {
		this.fragment = fragment;
	}

	@JavascriptInterface
	public void onCheckBoxClicked(boolean checked) {
		fragment.saveSharingCheck(checked);
	}

}
