package de.garvatia.gtk.legal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.App;
import app.carmodel.AppPrefs;
import app.carmodel.BaseFragment;
import app.download.AppStorage;
import app.legal.LegalJsBridge;
import app.tracking.TrackingManager;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;

import app.util.FileUtil;

import java.io.File;

/**
 * Class to display web legal contents (imprint, legal, privacy).
 */
public class LegalWebViewFragment extends BaseFragment {

	/**
	 * Predefined webpage contents available.
	 */
	public enum LegalSection {
		IMPRINT, LEGAL_NOTICES, PRIVACY, DO_NOT_SELL, DEVELOP
	}

	public WebView webView;
	public LegalSection section;

	// ----------------------------------------------------------------------------------------------------

	/**
	 * Apply the stored sharing selection to the checkbox of the privacy page.
	 */
	public final void syncPrivacyCheckbox() {
		// set value of sharing check box in JS
		// default value is unchecked for German and English packages
		String packageName = App.appContext.getPackageName();
		// Checked by default except for package names marking German or UK English builds, where
		// sharing starts unchecked.
		boolean defaultCheckValue = !(packageName.endsWith(".de")
			|| packageName.endsWith(".en") || packageName.contains(".de.") || packageName
				.contains(".engb."));

		boolean checked = AppPrefs.getInstance().prefs.getBoolean("sharing-check",
			defaultCheckValue);
		// Only valid after the page has loaded, which is why it runs from onPageFinished.
		webView.evaluateJavascript(
			"document.getElementById('checkbox').checked = " + checked + ";", null);
	}

	/**
	 * Load the requested legal page.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		try {
			if (getArguments() == null) {
				section = LegalSection.PRIVACY;
			} else {
				// The section argument is an ordinal of LegalSection; an out-of-range value throws
				// and is swallowed, leaving no page loaded.
				section = LegalSection.values()[getArguments().getInt("section")];
			}

			// load requested page when the file is present
			String pageUri = null;
			switch (section) {
				case IMPRINT:
					pageUri = legalUrlFor("imprint_html_" + GTKApp.getLocaleCode());
					break;
				case LEGAL_NOTICES:
					pageUri = legalUrlFor("licenses_android_html");
					break;
				case PRIVACY:
					// when requested, expose the checkbox interface to the page
					if (getArguments() != null
						&& getArguments().getBoolean("setCheckBoxInterface")) {
						// Must be added before loadUrl so the page sees the interface on its first
						// load.
						webView.addJavascriptInterface(new LegalJsBridge(this), "privacySettings");
					}
					pageUri = legalUrlFor("privacy_" + GTKApp.getLocaleCode());
					break;
				default:
					break;
			}

			// if there is a file to load
			if (!pageUri.equals("")) {
				webView.loadUrl(pageUri);
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Return the URL of the webpage file, but only if it exists actually.
	 * 
	 * @param identifier
	 *            page identifier
	 * @return the URL for that page
	 */
	public final String legalUrlFor(String identifier) {
		try {
			// return URL of the file when it exists in the designated place
			String impressName = "legal_" + identifier + ".html";
			String impressFullPath =
				AppStorage.MovieFiles.getDirectory().getAbsolutePath() + System.getProperty("file.separator")
					+ impressName;
			File impressAssetFile = new File(impressFullPath);

			if (impressAssetFile.exists()) {
				// it's there use it
				return "file://" + impressFullPath;
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}

		// fail !
		return "";
	}

	/**
	 * Store result of the sharing check box.
	 * 
	 * @param value
	 *            current state of checkbox
	 */
	public final void saveSharingCheck(boolean value) {
		// get shared prefs editor
		SharedPreferences.Editor prefsEditor = AppPrefs.getInstance().edit();

		// store new value
		prefsEditor.putBoolean("sharing-check", value);

		// commit instead of apply for synchronous save operation so value will
		// be saved before continue
		prefsEditor.commit();

		// refresh trackingManager
		if (value) {
			// Events are only sent when sharing is turned on; turning it off just stores the
			// value.
			TrackingManager.getInstance().sendEvents(false, false);
		}
	}

	/**
	 * Read the checkbox state of the privacy webpage and store it.
	 */
	public void readCheckboxAndSave() {
		webView.evaluateJavascript("document.getElementById('checkbox').checked",
			new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {
					// The script result arrives as a JSON string; anything other than "true"
					// (ignoring case), including "null" when the element is missing, becomes
					// false.
					boolean checked = (Boolean.valueOf(s));
					saveSharingCheck(checked);
				}
			});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

		try {
			// create view
			webView = new WebView(getContext());
			webView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			FileUtil.setupWebView(webView);

			// set callbacks
			webView.setWebViewClient(new WebViewClient() {
				// when loading is finished
				@Override
				public void onPageFinished(WebView view, String url) {
					try {
						super.onPageFinished(view, url);

						FileUtil.pageLoaded(view);

						// when loading privacy page set the right value for
						// the sharing check box
						if (section == LegalSection.PRIVACY) {
							syncPrivacyCheckbox();
						}

					} catch (Throwable t) {
						t.printStackTrace();
					}
				}

				// open web links outside of the app
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
					WebResourceRequest request) {
					// Only web links leave the app; other schemes such as the local file pages
					// return false and load inside the WebView.
					if ((request.getUrl() != null)
						&& (request.getUrl().toString().startsWith("http://")
							|| request.getUrl().toString().startsWith("https://"))) {
						// ask before opening the brand website
						if (request.getUrl().toString()
							.startsWith("https://www.brand.example")) {
							// The brand site gets a confirmation dialog before switching apps;
							// other web links open straight away.
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.leave_app_check)
								.setMessage(R.string.leave_app_check_message)
								.setPositiveButton(R.string.ok, (dialog, id) -> startActivity(
									new Intent(Intent.ACTION_VIEW, request.getUrl())))
								.setNegativeButton(R.string.cancel,
									(dialog, id) -> dialog.dismiss());

							AlertDialog alert = builder.create();
							alert.show();

						} else {
							startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
						}
						return true;
					}

					return false;
				}
			});

			return webView;

		} catch (Throwable t) {
			// A failure creating the WebView may be memory-related, so a collection is requested
			// before building the fallback text view.
			System.gc();
			t.printStackTrace();

			try {
				// show some text at least
				Context ctx = getContext();
				TextView tv = new TextView(ctx);
				tv.setText(ctx.getText(R.string.techErrorOnViewCreate));
				return tv;

			} catch (Throwable t2) {
				t2.printStackTrace();
				// Last resort if even the string resource fails: show the original exception
				// message instead.
				TextView tv = new TextView(getContext());
				tv.setText(t.getMessage());
				return tv;
			}
		}
	}
}
